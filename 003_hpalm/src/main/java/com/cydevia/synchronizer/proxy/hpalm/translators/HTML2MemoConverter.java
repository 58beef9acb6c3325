/*
 * Prepares rich text HTML for an HP ALM memo by parsing it with jsoup and running four in-place
 * passes over the same document before serialising it. Spans go to the macro link converter, and
 * tables get a trailing line break and a reset style. Tables, rows and cells then receive a grey
 * border, and test result icons inside table cells become text. The icon-to-name table is built
 * inside a transaction on the Cydevia proxy, from the project's test record result enumeration.
 */
package com.cydevia.synchronizer.proxy.hpalm.translators;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.synchronizer.model.ITransactionProxy;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Rewrites Cydevia rich text HTML for an HP ALM memo field. Macro links become plain spans,
 * tables and cells get a grey border, and test result icons become text.
 */
public class HTML2MemoConverter {

    @NotNull
    protected ITransactionProxy cydeviaProxy;
    @NotNull
    protected ITestManagementService testManagementService;
    @NotNull
    private final HpalmMacroLinkConverter macroLinkConverter;
    @NotNull
    private String baseUrl;

    public HTML2MemoConverter(@NotNull ITransactionProxy cydeviaProxy, @NotNull ITestManagementService testManagementService, @NotNull String baseUrl, @NotNull HpalmMacroLinkConverter macroLinkConverter) {
        this.cydeviaProxy = cydeviaProxy;
        this.testManagementService = testManagementService;
        this.macroLinkConverter = macroLinkConverter;
        this.baseUrl = baseUrl;
    }

    @Nullable
    public String convert(@NotNull String source) {
        // Jsoup.parse wraps the input in html, head and body elements, so doc.html() returns a
        // whole document rather than the original fragment.
        Document doc = Jsoup.parse(source);
        processMacroLinks(doc);
        changeTableStyle(doc);
        // Must run after changeTableStyle, which clears each table's style; in the other order the
        // border just added to tables would be wiped.
        changeBorderForTable(doc);
        replaceResultImagesWithText(doc);
        return doc.html();
    }

    private void processMacroLinks(@NotNull Document doc) {
        Elements elements = doc.select("span");
        for (Element element : elements) {
            // Each span is handed over with a fresh builder; the callbacks overridden in
            // HpalmMacroLinkConverter rewrite the element in place and ignore the builder.
            macroLinkConverter.processMacroLinks(element, new StringBuilder());
        }
    }

    private void changeTableStyle(@NotNull Document doc) {
        Elements elements = doc.select("table");
        for (Element element : elements) {
            element.after("<br>");
            element.attr("style", "");
        }
    }

    private void changeBorderForTable(@NotNull Document doc) {

        changeBorder(doc.select("table"));
        changeBorder(doc.select("tr"));
        changeBorder(doc.select("th"));
        changeBorder(doc.select("td"));
    }

    private void changeBorder(@NotNull Elements elements) {
        for (Element element : elements) {
            String style = element.attr("style");
            // The border is appended to the existing style, so by this point a table's style
            // consists only of the border declaration.
            element.attr("style", style + "border: 1px solid #CCCCCC;");
        }
    }

    private void replaceResultImagesWithText(@NotNull Document doc) {
        Map<String, String> url2NameMap = initMap();
        Elements elements = doc.select("img");
        for (Element element : elements) {
            Element td = getParentTdElement(element);
            String imgSrc = element.attr("src");
            // Only icons inside a table cell whose src is a known result icon are touched. In an
            // empty cell the icon becomes a span holding the result name; if the cell already has
            // text, the icon becomes an empty span and the text stays.
            if (isResult(td, url2NameMap, imgSrc)) {
                if (!isVerdict(td)) {
                    String name = url2NameMap.get(imgSrc);
                    if (name != null) {
                        updateTag(element, name);
                    }
                } else {
                    updateTag(element, "");
                }
            }
        }
    }

    @NotNull
    private Map<String, String> initMap() {
        final Map<String, String> map = new HashMap<String, String>();
        cydeviaProxy.doInTransaction(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                String projectId = cydeviaProxy.getProject().getId();
                IEnumeration resultEnum = testManagementService.getTestRecordResultEnum(projectId);
                List<IEnumOption> options = resultEnum.getAvailableOptions(null);
                for (IEnumOption option : options) {
                    String imgPath = option.getProperty("iconURL");
                    if (imgPath != null) {
                        map.put(imgPath, option.getName());
                        // Each icon is stored under its relative path and under that path prefixed
                        // with baseUrl, so a src written either way matches.
                        map.put(baseUrl + imgPath, option.getName());
                    }
                }
                return null;
            }

        });

        return map;
    }

    private boolean isVerdict(@Nullable Element td) {
        if (td != null && !"".equals(td.text())) {
            return true;
        }
        return false;
    }

    private boolean isResult(@Nullable Element td, @NotNull Map<String, String> url2NameMap, @NotNull String imgSrc) {
        if (td != null && url2NameMap.containsKey(imgSrc)) {
            return true;
        }
        return false;
    }

    @Nullable
    private Element getParentTdElement(@NotNull Element imgTag) {
        Element current = imgTag.parent();
        int preventEndlessLoopCounter = 7;
        // The pre-decrement allows six checks, from the parent up to the sixth ancestor: the
        // counter goes 6, 5, down to 1, and the loop ends at 0, so a td further up yields null.
        while (current != null && --preventEndlessLoopCounter > 0) {
            if ("td".equals(current.tagName())) {
                return current;
            }
            current = current.parent();
        }
        return null;
    }

    private void updateTag(@NotNull Element imgTag, @NotNull String html) {
        // Turns the image into a span with the given HTML as its content and strips the
        // attributes, so src and the other image attributes do not survive on the span.
        imgTag.tagName("span");
        imgTag.html(html);
        Attributes at = imgTag.attributes();
        for (Attribute attribute : at) {
            imgTag.removeAttr(attribute.getKey());
        }
    }

    @NotNull
    private String extractHtml(@NotNull String imgSrc, @NotNull String substr) {
        String baseName = FilenameUtils.getBaseName(imgSrc);
        return baseName.substring(baseName.indexOf(substr) + substr.length());
    }

}
