/*
 * Receives events from an RTF parser and builds HTML from them. Each group start saves the
 * formatting state on a stack and each group end restores it, so bold, italic, underline, skipping
 * and picture mode last only to the end of their group. Text is added to the current paragraph
 * with its tags, and par closes that paragraph into the result. Hex picture data is gathered
 * inside \pict and becomes a thumbnail and an img tag when its group closes.
 * getHtmlStringWithFormatting flushes the last paragraph.
 */
package com.cydevia.synchronizer.proxy.doors.internal;

import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.oleconverter.IOleConverter.ImageFormat;
import com.cydevia.synchronizer.ole.OLEImage;
import com.cydevia.synchronizer.ole.OLETranslator;
import com.cydevia.synchronizer.spi.translators.RichTextUtils;
import com.rtfparserkit.parser.RtfListenerAdaptor;
import com.rtfparserkit.rtf.Command;
import com.rtfparserkit.rtf.CommandType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Turns DOORS RTF into HTML paragraphs with bold, italic and underline. WMF pictures (\pict\wmetafile,
 * also as the result of an embedded \object) are collected as thumbnails named "<key>_<n>" and
 * referenced as attachment images in the converted format.
 */
public class RtfToHtmlConverter extends RtfListenerAdaptor {

    /** Destinations whose text belongs to the document; the text of every other one is skipped. */
    private static final Set<Command> TEXT_DESTINATIONS = EnumSet.of(Command.rtf, Command.object, Command.result, Command.field, Command.fldrslt);

    /**
     * Flags of one RTF group; nested groups get a copy, so changes made inside a group end with
     * it.
     */
    private static final class State {
        boolean bold;
        boolean italic;
        boolean underline;
        /**
         * True inside a destination whose text is dropped; nested groups inherit it and skip too.
         */
        boolean skip;
        /**
         * True from \pict to the end of the group that holds it.
         */
        boolean picture;

        State copy() {
            State copy = new State();
            copy.bold = bold;
            copy.italic = italic;
            copy.underline = underline;
            copy.skip = skip;
            copy.picture = picture;
            return copy;
        }
    }

    @NotNull
    private final String key;

    @NotNull
    private final ImageFormat imageFormat;

    private final Deque<State> outerStates = new ArrayDeque<>();

    private State state = new State();

    private final StringBuilder html = new StringBuilder();

    private final StringBuilder paragraph = new StringBuilder();

    private final List<OLEImage> thumbnails = new ArrayList<>();

    /**
     * Hex digits of the picture being read, without whitespace; reset at each \pict.
     */
    private final StringBuilder pictureHex = new StringBuilder();

    private boolean wmf;

    /**
     * Picture size in pixels, from twips divided by 15; it stays 0 when the RTF gives no goal
     * size.
     */
    private int pictureWidth;

    private int pictureHeight;

    public RtfToHtmlConverter(@NotNull final String key, @NotNull final ImageFormat imageFormat) {
        this.key = key;
        this.imageFormat = imageFormat;
    }

    @Override
    public void processGroupStart() {
        // Pushes before copying, so the enclosing group's state stays unchanged for
        // processGroupEnd to restore.
        outerStates.push(state);
        state = state.copy();
    }

    @Override
    public void processGroupEnd() {
        // Ends the picture only in the group where picture mode began, the one whose enclosing
        // state is not yet in picture mode, so nested groups inside \pict do not emit it again.
        if (state.picture && !state.skip && !outerStates.peek().picture) {
            endPicture();
        }
        state = outerStates.pop();
    }

    @Override
    public void processCommand(final Command command, final int parameter, final boolean hasParameter, final boolean optional) {
        if (state.skip) {
            return;
        }
        if (command == Command.pict) {
            state.picture = true;
            pictureHex.setLength(0);
            wmf = false;
            pictureWidth = 0;
            pictureHeight = 0;
            return;
        }
        // An optional destination (\*) is skipped even when it is listed; pict has already
        // returned above, so it never lands here.
        if (command.getCommandType() == CommandType.Destination && (optional || !TEXT_DESTINATIONS.contains(command))) {
            state.skip = true;
            return;
        }
        // A control word without a parameter, such as \b, turns its flag on; \b0 turns it off.
        final boolean on = !hasParameter || parameter != 0;
        switch (command) {
        case wmetafile:
            wmf = true;
            break;
        case picwgoal:
            // Goal sizes are in twips, 15 per pixel at 96 dpi: picwgoal 1500 gives 100 pixels, and
            // integer division drops any remainder.
            pictureWidth = parameter / 15;
            break;
        case pichgoal:
            pictureHeight = parameter / 15;
            break;
        case b:
            state.bold = on;
            break;
        case i:
            state.italic = on;
            break;
        case ul:
            state.underline = on;
            break;
        case ulnone:
            state.underline = false;
            break;
        case plain:
            state.bold = false;
            state.italic = false;
            state.underline = false;
            break;
        case par:
            endParagraph();
            break;
        case line:
            paragraph.append("<br/>");
            break;
        case tab:
            paragraph.append('\t');
            break;
        default:
            break;
        }
    }

    @Override
    public void processString(final String string) {
        if (state.skip) {
            return;
        }
        if (state.picture) {
            // RTF spreads hex data over several lines, so whitespace is removed before the digits
            // are collected.
            pictureHex.append(string.replaceAll("\\s", ""));
            return;
        }
        // & is escaped first, so the entities produced for < and > are not escaped a second time.
        appendText(string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    private void appendText(final String text) {
        // Each text run gets its own tags, opened as bold, italic, underline and closed in
        // reverse, so they nest: bold italic "x" becomes <b><i>x</i></b>.
        paragraph.append(state.bold ? "<b>" : "").append(state.italic ? "<i>" : "").append(state.underline ? "<u>" : "");
        paragraph.append(text);
        paragraph.append(state.underline ? "</u>" : "").append(state.italic ? "</i>" : "").append(state.bold ? "</b>" : "");
    }

    private void endPicture() {
        // Only WMF pictures with data become thumbnails; any other picture leaves nothing in the
        // HTML.
        if (!wmf || pictureHex.length() == 0) {
            return;
        }
        // Numbering starts at 1 and follows the order in which pictures close: for key "req", the
        // pictures are named req_1, then req_2.
        final String name = key + "_" + (thumbnails.size() + 1);
        thumbnails.add(new OLEImage(OLETranslator.hexStringToByteArray(pictureHex.toString()), pictureWidth, pictureHeight, name));
        paragraph.append("<img src=\"").append(RichTextUtils.ATTACHMENT_PREFIX)
                .append(HTMLHelper.encodeURLPart(name + "." + imageFormat.getFormatName())).append("\"");
        // Size attributes are written only when both goal sizes are positive.
        if (pictureWidth > 0 && pictureHeight > 0) {
            paragraph.append(" width=\"").append(pictureWidth).append("\" height=\"").append(pictureHeight).append("\"");
        }
        paragraph.append("/>");
    }

    private void endParagraph() {
        // A \par with no pending text still writes an empty <p></p>.
        html.append("<p>").append(paragraph).append("</p>");
        paragraph.setLength(0);
    }

    @NotNull
    public Collection<OLEImage> getThumbnails() {
        // Returns the live list, which fills as pictures close.
        return thumbnails;
    }

    @NotNull
    public String getHtmlStringWithFormatting() {
        // Flushes text after the last \par. With nothing pending, no empty paragraph is added, so
        // a second call returns the same HTML.
        if (paragraph.length() > 0) {
            endParagraph();
        }
        return html.toString();
    }
}
