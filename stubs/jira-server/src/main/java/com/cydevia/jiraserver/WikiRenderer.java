/*
 * Stand-in for JIRA's wiki renderer, which fills an issue's renderedFields: headings, lists,
 * tables, {noformat}, paragraphs, and the inline forms *b* _i_ +u+ -s- ^sup^ ~sub~ {color:x},
 * \\ line breaks, [label|url] links and !file! attachment images.
 */
package com.cydevia.jiraserver;

import com.cydevia.jiraserver.JiraStore.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WikiRenderer {

    private static final Pattern HEADING = Pattern.compile("h([1-6])\\.\\s+(.*)");

    private static final Pattern LIST = Pattern.compile("([*#]+)\\s+(.*)");

    private static final Pattern TOKEN = Pattern.compile("\\[([^\\]|]*)\\|([^\\]]+)\\]|\\[([^\\]|]+)\\]|!([^!\\s][^!]*)!");

    private static final String[][] INLINE = { { "\\*", "b" }, { "_", "em" }, { "\\+", "ins" }, { "-", "del" }, { "\\^", "sup" }, { "~", "sub" } };

    private WikiRenderer() {
    }

    static String render(String wiki, List<Attachment> attachments, String base) {
        if (wiki == null) {
            return null;
        }
        StringBuilder html = new StringBuilder();
        List<String> paragraph = new ArrayList<>();
        List<Character> openLists = new ArrayList<>();
        boolean table = false;
        String[] lines = wiki.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher heading = HEADING.matcher(line);
            Matcher list = LIST.matcher(line);
            boolean row = line.startsWith("|");
            if (!paragraph.isEmpty() && (line.isBlank() || heading.matches() || list.matches() || row || line.startsWith("{noformat}"))) {
                html.append("<p>").append(String.join("<br/>\n", paragraph)).append("</p>\n");
                paragraph.clear();
            }
            if (!list.matches()) {
                closeLists(html, openLists, 0);
            }
            if (table && !row) {
                html.append("</tbody></table>\n");
                table = false;
            }
            if (line.startsWith("{noformat}")) {
                StringBuilder text = new StringBuilder();
                while (++i < lines.length && !lines[i].startsWith("{noformat}")) {
                    text.append(escape(lines[i])).append('\n');
                }
                html.append("<pre>").append(text).append("</pre>\n");
            } else if (heading.matches()) {
                html.append("<h").append(heading.group(1)).append('>').append(inline(heading.group(2), attachments, base)).append("</h").append(heading.group(1))
                        .append(">\n");
            } else if (list.matches()) {
                String marks = list.group(1);
                int same = 0;
                while (same < openLists.size() && same < marks.length() && openLists.get(same) == marks.charAt(same)) {
                    same++;
                }
                if (same < openLists.size()) {
                    closeLists(html, openLists, same);
                }
                if (same == marks.length()) {
                    html.append("</li>\n");
                }
                for (int depth = openLists.size(); depth < marks.length(); depth++) {
                    openLists.add(marks.charAt(depth));
                    html.append(marks.charAt(depth) == '#' ? "<ol>\n" : "<ul>\n");
                }
                html.append("<li>").append(inline(list.group(2), attachments, base));
            } else if (row) {
                if (!table) {
                    html.append("<table><tbody>\n");
                    table = true;
                }
                html.append("<tr>");
                Matcher cell = Pattern.compile("(\\|\\|?)([^|]*)").matcher(line);
                while (cell.find()) {
                    if (!cell.group(2).isEmpty() || cell.end() < line.length()) {
                        String tag = cell.group(1).length() == 2 ? "th" : "td";
                        html.append('<').append(tag).append('>').append(inline(cell.group(2), attachments, base)).append("</").append(tag).append('>');
                    }
                }
                html.append("</tr>\n");
            } else if (!line.isBlank()) {
                paragraph.add(inline(line, attachments, base));
            }
        }
        if (!paragraph.isEmpty()) {
            html.append("<p>").append(String.join("<br/>\n", paragraph)).append("</p>\n");
        }
        closeLists(html, openLists, 0);
        if (table) {
            html.append("</tbody></table>\n");
        }
        return html.toString();
    }

    private static void closeLists(StringBuilder html, List<Character> openLists, int keep) {
        if (openLists.size() > keep) {
            html.append("</li>\n");
        }
        while (openLists.size() > keep) {
            html.append(openLists.remove(openLists.size() - 1) == '#' ? "</ol>\n" : "</ul>\n");
            if (openLists.size() > keep) {
                html.append("</li>\n");
            }
        }
    }

    private static String inline(String text, List<Attachment> attachments, String base) {
        // links and images first, kept out of the inline markup as numbered placeholders
        List<String> kept = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        Matcher token = TOKEN.matcher(text);
        int end = 0;
        while (token.find()) {
            result.append(text, end, token.start()).append('\u0000').append(kept.size()).append('\u0000');
            end = token.end();
            if (token.group(4) != null) {
                kept.add(image(token.group(4), attachments, base));
            } else {
                String url = token.group(2) != null ? token.group(2) : token.group(3);
                String label = token.group(2) != null ? token.group(1) : token.group(3);
                kept.add("<a href=\"" + escape(url) + "\">" + escape(label) + "</a>");
            }
        }
        String html = escape(result.append(text.substring(end)).toString()).replace("\\\\", "<br/>");
        html = html.replaceAll("\\{color:([^}]+)\\}(.*?)\\{color\\}", "<span style=\"color:$1\">$2</span>");
        for (String[] markup : INLINE) {
            html = html.replaceAll("(?<![\\w" + markup[0] + "])" + markup[0] + "(?=\\S)(.+?)(?<=\\S)" + markup[0] + "(?![\\w" + markup[0] + "])",
                    "<" + markup[1] + ">$1</" + markup[1] + ">");
        }
        for (int i = 0; i < kept.size(); i++) {
            html = html.replace("\u0000" + i + "\u0000", kept.get(i));
        }
        return html;
    }

    private static String image(String name, List<Attachment> attachments, String base) {
        String file = name.split("\\|")[0].trim();
        for (Attachment attachment : attachments) {
            if (attachment.fileName.equals(file)) {
                return "<img src=\"" + base + "secure/attachment/" + attachment.id + "/" + attachment.id + "_" + escape(file) + "\" align=\"absmiddle\" border=\"0\" />";
            }
        }
        if (file.startsWith("http://") || file.startsWith("https://")) {
            return "<img src=\"" + escape(file) + "\" align=\"absmiddle\" border=\"0\" />";
        }
        return "<span class=\"error\">Unable to render embedded object: File (" + escape(file) + ") not found.</span>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
