/*
 * Stand-in of the Cydevia platform: the work item query language, a plain subset of Lucene's.
 * "*:*" matches all; "field:term", "field:\"phrase\"", "field:(t1 t2)" (either term), a trailing
 * "*" for prefixes; AND (&&), OR (||), NOT (!, -), + and parentheses. Adjacent clauses are ORed.
 * A query of prohibited clauses only matches all other items.
 * Without a field, a term searches id, title and description. Enumeration and user fields match
 * the option or user id, texts a part of their content ignoring case, "id" the id with or without
 * project. Malformed queries throw IllegalArgumentException.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

final class Query {

    private static final Set<String> OPERATORS = Set.of("AND", "&&", "OR", "||", "NOT", "!", "-", "+", ")", ":");

    private final List<String> tokens = new ArrayList<>();

    private int next;

    /** The field of the group being parsed, null outside groups. */
    private String field;

    /**
     * Backslash is an ordinary character in this tokenizer, so a query cannot escape a quote,
     * colon, parenthesis or leading sign with it, unlike Lucene's query syntax, where a backslash
     * escapes any special character.
     */
    private Query(String query) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '"') {
                int end = query.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unterminated phrase in query: " + query);
                }
                token.append(query, i, end);
                i = end;
            } else if (Character.isWhitespace(c) || "():".indexOf(c) >= 0
                    || token.length() == 0 && "-+!".indexOf(c) >= 0) {
                add(token);
                if (!Character.isWhitespace(c)) {
                    tokens.add(String.valueOf(c));
                }
            } else {
                token.append(c);
            }
        }
        add(token);
    }

    private void add(StringBuilder token) {
        if (token.length() > 0) {
            tokens.add(token.toString());
            token.setLength(0);
        }
    }

    static Predicate<WorkItem> parse(String query) {
        Query parser = new Query(query);
        Predicate<WorkItem> result = parser.or();
        if (parser.next < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.next) + "' in query: " + query);
        }
        return result;
    }

    private boolean at(String... candidates) {
        return next < tokens.size() && List.of(candidates).contains(tokens.get(next));
    }

    private String take() {
        if (next == tokens.size()) {
            throw new IllegalArgumentException("Incomplete query: " + String.join(" ", tokens));
        }
        return tokens.get(next++);
    }

    /**
     * Clauses as in Lucene: with a required (+) clause the optional ones do not count, else one
     * optional clause must match; no prohibited (-, !, NOT) clause may match.
     */
    private Predicate<WorkItem> or() {
        List<Predicate<WorkItem>> required = new ArrayList<>();
        List<Predicate<WorkItem>> optional = new ArrayList<>();
        List<Predicate<WorkItem>> prohibited = new ArrayList<>();
        do {
            if (at("OR", "||")) {
                next++;
            }
            List<Predicate<WorkItem>> clauses = at("NOT", "!", "-") ? prohibited : at("+") ? required : optional;
            if (clauses != optional) {
                next++;
            }
            clauses.add(and());
        } while (next < tokens.size() && !at(")"));
        // This also holds for a parenthesised group: "(-x)" or "(NOT x)" matches every item that x
        // does not match, while in Lucene a query of prohibited clauses only matches no documents
        // at all.
        return item -> required.stream().allMatch(clause -> clause.test(item))
                && (!required.isEmpty() || optional.isEmpty() || optional.stream().anyMatch(clause -> clause.test(item)))
                && prohibited.stream().noneMatch(clause -> clause.test(item));
    }

    /**
     * AND binds tighter than OR here, so "a OR b AND c" is read as a OR (b AND c) and matches an
     * item that has only a, whereas Lucene's classic query parser does not give AND such a
     * precedence over OR.
     */
    private Predicate<WorkItem> and() {
        Predicate<WorkItem> result = unary();
        while (at("AND", "&&")) {
            next++;
            result = result.and(unary());
        }
        return result;
    }

    private Predicate<WorkItem> unary() {
        if (at("NOT", "!", "-")) {
            next++;
            return unary().negate();
        }
        if (at("+")) {
            next++;
        }
        String token = take();
        if (token.equals("(")) {
            Predicate<WorkItem> group = or();
            if (!take().equals(")")) {
                throw new IllegalArgumentException("Missing ')' in query: " + String.join(" ", tokens));
            }
            return group;
        }
        if (OPERATORS.contains(token)) {
            throw new IllegalArgumentException("Unexpected '" + token + "' in query: " + String.join(" ", tokens));
        }
        if (!at(":")) {
            return term(field, token);
        }
        next++;
        String outer = field;
        field = token;
        try {
            return unary();
        } finally {
            field = outer;
        }
    }

    private static Predicate<WorkItem> term(String field, String token) {
        boolean phrase = token.startsWith("\"");
        String term = (phrase ? token.substring(1) : token).toLowerCase();
        boolean prefix = !phrase && term.endsWith("*");
        String stem = prefix ? term.substring(0, term.length() - 1) : term;
        return item -> {
            if ("*".equals(field)) {
                return true;
            }
            List<Object> values = new ArrayList<>();
            if (field == null || field.equals("id")) {
                values.add(item.getId());
                values.add(item.getUri());
            }
            for (String key : field == null ? List.of("title", "description") : List.of(field)) {
                if (!key.equals("id")) {
                    flatten(item.getValue(key), values);
                }
            }
            return values.stream().anyMatch(value -> {
                String text = value instanceof Text ? ((Text) value).getContent() : value instanceof IEnumOption
                        ? ((IEnumOption) value).getId() : value instanceof IUniqueObject
                                ? ((IUniqueObject) value).getId() : String.valueOf(value);
                text = text.toLowerCase();
                boolean textual = value instanceof Text || value instanceof String && !"id".equals(field);
                return prefix && stem.isEmpty() || (prefix ? text.startsWith(stem) : text.equals(stem))
                        || textual && text.contains(stem);
            });
        };
    }

    private static void flatten(Object value, List<Object> values) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(element -> flatten(element, values));
        } else if (value != null) {
            values.add(value);
        }
    }
}
