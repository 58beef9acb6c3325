/*
 * Maps attachment file names to the archive paths that one spec object's XHTML attributes
 * reference, stripping the object's id prefix so keys equal attachment file names. Every tracked
 * reference goes into a full map used for path lookup. Only references from attributes not being
 * updated, plus names registered through getPath with addUnknown, count as referenced.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AttachmentMap {
    @NotNull
    private final String idPrefix;

    @NotNull
    private final Map<String, String> allFileNameToPathMap;

    @NotNull
    private final Map<String, String> currentFileNameToPathMap;

    public AttachmentMap(@NotNull String specObjectId) {
        idPrefix = specObjectId + "_";
        allFileNameToPathMap = new HashMap<>();
        currentFileNameToPathMap = new HashMap<>();
    }

    public void trackReferencedFile(@NotNull String referencedFile, boolean inUpdatedAttribute) {
        if (!inUpdatedAttribute) {
            trackReferencedFile(referencedFile, currentFileNameToPathMap);
        }

        trackReferencedFile(referencedFile, allFileNameToPathMap);
    }

    /**
     * With idPrefix SO1_, files/SO1_pic.png is stored under pic.png; a path without a slash is
     * used whole, and a later reference to the same name overwrites the earlier path.
     */
    private void trackReferencedFile(@NotNull String referencedFile, @NotNull Map<String,String> fileNameToPathMap) {
        String fileName = referencedFile.substring(referencedFile.lastIndexOf('/') + 1);
        String attachmentFileName = fileName.startsWith(idPrefix) ? fileName.substring(idPrefix.length()) : fileName;
        fileNameToPathMap.put(attachmentFileName, referencedFile);
    }

    @NotNull
    public String getPath(@NotNull String fileName) {
        return getPath(fileName, false);
    }

    @NotNull
    public String getPath(@NotNull String fileName, boolean addUnknown) {
        String path = allFileNameToPathMap.get(fileName);
        if (path == null) {
            path = String.format("files/%s%s", idPrefix, fileName);
            if (addUnknown) {
                currentFileNameToPathMap.put(fileName, path);
            }
        }

        return path;
    }

    public boolean isReferenced(@NotNull String fileName) {
        return currentFileNameToPathMap.containsKey(fileName);
    }
}
