/*
 * Stand-in for JIRA's query language JQL, a plain subset: clauses "field op value" with
 * = != ~ !~ < <= > >=, [NOT] IN (...), IS [NOT] EMPTY, joined by AND, OR, NOT and parentheses.
 */
package com.cydevia.jiraserver;

import com.cydevia.jiraserver.JiraStore.Field;
import com.cydevia.jiraserver.JiraStore.Issue;
import com.cydevia.jiraserver.JiraStore.JiraError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a JQL string into an issue predicate through a recursive-descent parser over regex
 * tokens, but without JIRA's ORDER BY, functions such as currentUser(), and history operators such
 * as WAS and CHANGED; relative dates such as -1d are compared as plain text.
 */
class Jql {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|<=|>=|[=~<>(),]|[^\\s=!~<>(),\"']+)");

    private static final Map<String, String> ALIASES = Map.of("type", "issuetype", "component", "components", "fixversion", "fixVersions",
            "affectedversion", "versions", "createddate", "created", "updateddate", "updated", "due", "duedate");

    private final JiraStore store;

    private final List<String> tokens = new ArrayList<>();

    private int pos;

    private Jql(String jql, JiraStore store) {
        this.store = store;
        Matcher matcher = TOKEN.matcher(jql);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!jql.substring(end).isBlank()) {
            throw error("the character '" + jql.substring(end).trim().charAt(0) + "'");
        }
    }

    static Predicate<Issue> parse(String jql, JiraStore store) {
        Jql parser = new Jql(jql, store);
        Predicate<Issue> query = parser.tokens.isEmpty() ? issue -> true : parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("'" + parser.tokens.get(parser.pos) + "'");
        }
        return query;
    }

    private JiraError error(String found) {
        return new JiraError(400, "Error in the JQL Query: unexpected " + found + ".");
    }

    private boolean accept(String keyword) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("end of the query");
        }
        return tokens.get(pos++);
    }

    private static String unquote(String token) {
        return token.startsWith("\"") || token.startsWith("'") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
    }

    private Predicate<Issue> or() {
        Predicate<Issue> query = and();
        while (accept("OR")) {
            query = query.or(and());
        }
        return query;
    }

    private Predicate<Issue> and() {
        Predicate<Issue> query = not();
        while (accept("AND")) {
            query = query.and(not());
        }
        return query;
    }

    private Predicate<Issue> not() {
        if (accept("NOT")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<Issue> query = or();
            if (!accept(")")) {
                throw error(pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "end of the query");
            }
            return query;
        }
        return clause();
    }

    private Predicate<Issue> clause() {
        String name = unquote(next());
        Field field = field(name);
        Function<Issue, List<String>> values = field == null ? this::text : issue -> values(issue, field);
        String kind = field == null ? "text" : field.kind;
        if (accept("IS")) {
            boolean not = accept("NOT");
            if (!accept("EMPTY") && !accept("NULL")) {
                throw error("'" + next() + "'");
            }
            return issue -> values.apply(issue).isEmpty() != not;
        }
        boolean not = accept("NOT");
        if (accept("IN")) {
            List<String> list = new ArrayList<>();
            if (!accept("(")) {
                throw error("'" + next() + "'");
            }
            do {
                list.add(unquote(next()));
            } while (accept(","));
            if (!accept(")")) {
                throw error("'" + next() + "'");
            }
            Predicate<Issue> in = issue -> values.apply(issue).stream().anyMatch(v -> list.stream().anyMatch(w -> compare(kind, v, w) == 0));
            return not ? issue -> !values.apply(issue).isEmpty() && !in.test(issue) : in;
        } else if (not) {
            throw error("'" + next() + "'");
        }
        String op = next();
        String token = next();
        String value = unquote(token);
        boolean empty = token.equalsIgnoreCase("EMPTY") || token.equalsIgnoreCase("NULL");
        switch (op) {
            case "=":
                return empty ? issue -> values.apply(issue).isEmpty() : issue -> values.apply(issue).stream().anyMatch(v -> compare(kind, v, value) == 0);
            case "!=":
                return empty ? issue -> !values.apply(issue).isEmpty()
                        : issue -> !values.apply(issue).isEmpty() && values.apply(issue).stream().noneMatch(v -> compare(kind, v, value) == 0);
            // Each word of the value must appear as a substring of the joined text, ignoring case
            // and with * and ? dropped, whereas JIRA matches whole indexed words and honours
            // wildcards.
            case "~":
            case "!~":
                Predicate<Issue> contains = issue -> {
                    String text = String.join(" ", values.apply(issue)).toLowerCase();
                    for (String word : value.toLowerCase().replaceAll("[*?]", "").split("\\s+")) {
                        if (!text.contains(word)) {
                            return false;
                        }
                    }
                    return true;
                };
                return op.equals("~") ? contains : contains.negate();
            case "<":
                return issue -> values.apply(issue).stream().anyMatch(v -> compare(kind, v, value) < 0);
            case "<=":
                return issue -> values.apply(issue).stream().anyMatch(v -> compare(kind, v, value) <= 0);
            case ">":
                return issue -> values.apply(issue).stream().anyMatch(v -> compare(kind, v, value) > 0);
            case ">=":
                return issue -> values.apply(issue).stream().anyMatch(v -> compare(kind, v, value) >= 0);
            default:
                throw error("'" + op + "'");
        }
    }

    /** @return the field of a clause, or null for "text" (all text fields) */
    private Field field(String name) {
        String lower = name.toLowerCase();
        if (lower.equals("text")) {
            return null;
        }
        String id = lower.matches("cf\\[\\d+\\]") ? "customfield_" + lower.substring(3, lower.length() - 1)
                : lower.equals("key") || lower.equals("issuekey") || lower.equals("id") ? "key" : ALIASES.getOrDefault(lower, name);
        if (id.equals("key")) {
            return new Field("key", "Key", "key", false);
        }
        for (Field field : store.fields.values()) {
            if (field.id.equalsIgnoreCase(id) || field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        throw new JiraError(400, "Field '" + name + "' does not exist or you do not have permission to view it.");
    }

    private List<String> text(Issue issue) {
        List<String> result = new ArrayList<>();
        for (Field field : store.fields.values()) {
            if (field.kind.equals("text") || field.kind.equals("comment")) {
                result.addAll(values(issue, field));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<String> values(Issue issue, Field field) {
        List<String> result = new ArrayList<>();
        Object value = issue.values.get(field.id);
        switch (field.kind) {
            case "key":
                return List.of(issue.key, String.valueOf(issue.id));
            case "project":
                return List.of(issue.project.key, issue.project.name, issue.project.id);
            case "datetime":
                return List.of(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(field.id.equals("created") ? issue.created : issue.updated));
            case "comment":
                issue.comments.forEach(c -> result.add((String) c.get("body")));
                return result;
            case "option":
            case "options":
            case "cascade":
                for (Object option : value instanceof List ? (List<Object>) value : value == null ? List.of() : List.of(value)) {
                    Map<String, Object> map = (Map<String, Object>) option;
                    result.add((String) map.get(field.valueKey()));
                    if (map.get("child") != null) {
                        result.add((String) ((Map<String, Object>) map.get("child")).get("value"));
                    }
                }
                return result;
            case "labels":
                return value == null ? result : (List<String>) value;
            default:
                if (value != null && !(value instanceof Object[])) {
                    result.add(value instanceof Double ? String.valueOf(value) : (String) value);
                }
                return result;
        }
    }

    private static int compare(String kind, String value, String wanted) {
        if (kind.equals("number")) {
            try {
                return Double.compare(Double.parseDouble(value), Double.parseDouble(wanted));
            } catch (NumberFormatException e) {
                throw new JiraError(400, "The value '" + wanted + "' is not a number.");
            }
        }
        if (kind.equals("date") || kind.equals("datetime")) {
            return value.compareTo(wanted.replace('/', '-'));
        }
        return value.compareToIgnoreCase(wanted);
    }
}
