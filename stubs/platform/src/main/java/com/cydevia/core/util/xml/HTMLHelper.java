/*
 * Stand-in of the Cydevia platform: HTML helpers.
 */
package com.cydevia.core.util.xml;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

public class HTMLHelper {

    private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Called back for every image of a text. */
    public interface IUrlTransformer {
        String transformImageUrl(String src);

        String transformImageName(String src);
    }

    /** Rewrites the src of every img element through the transformer; all other markup stays as it is. */
    public static String transformImgUrlsInHTML(String html, boolean a, boolean b, IUrlTransformer transformer) {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String src = transformer.transformImageUrl(matcher.group(3));
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + src + matcher.group(2)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String decodeURLPart(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static String encodeURLPart(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** @return the inner HTML of the body, or the text itself when it is a fragment */
    public static String getHTMLBodyContent(String s) {
        if (s == null || !s.toLowerCase().contains("<body")) {
            return s;
        }
        org.jsoup.nodes.Document document = Jsoup.parse(s);
        document.outputSettings().prettyPrint(false);
        return document.body().html();
    }

    public static Document parseHTMLAsDOM(String s) {
        return W3CDom.convert(Jsoup.parse(s));
    }

    public static String convertToHTMLString(Document document, boolean omitXmlDeclaration) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "html");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }
}
