/*
 * Filters added attachments against the references recorded in an AttachmentMap and writes the
 * survivors into the package behind an IPackageHandler. updateAttachments is the entry point. It
 * copies the added list and can swap image files for RTF-wrapped copies. It then drops files the
 * map does not report as referenced and warns about removals that are still referenced. Last, it
 * passes what is left to updateArchive, which writes each file between startUpdate and
 * finishUpdate.
 */
package com.cydevia.synchronizer.proxy.reqif.internal;

import com.cydevia.synchronizer.ILogger;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.Attachment;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.proxy.reqif.internal.packagehandler.IPackageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentHelper {

    @NotNull
    private final IPackageHandler packageHandler;

    private final boolean doorsCompatibillityMode;

    @NotNull
    private final ImagesToRtf imageToRtf = new ImagesToRtf();

    @NotNull
    private final ILogger logger;

    public AttachmentHelper(@NotNull IPackageHandler packageHandler,
            @NotNull ILogger logger,
            boolean doorsCompatibillityMode) {
        this.packageHandler = packageHandler;
        this.logger = logger;
        this.doorsCompatibillityMode = doorsCompatibillityMode;
    }

    public void updateAttachments(@NotNull CollectionUpdate<Attachment> attachmentUpdate, @NotNull AttachmentMap attachmentMap) {
        // Copied so that wrapping and dropping unreferenced entries never change the update object
        // itself.
        Collection<Attachment> added = new ArrayList<>(attachmentUpdate.getAdded());

        // Wrapping runs before the reference check, so a wrapped image survives only if the XHTML
        // references its new name; for example pic.png becomes pic.png.rtf.
        if (doorsCompatibillityMode) {
            wrapImages(added);
        }

        for (Iterator<Attachment> iterator = added.iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            if (!attachmentMap.isReferenced(attachment.getFileName())) {
                logger.warn("Can't add attachment " + attachment.getFileName() + ", it is not referenced in a XHTML attribute.");
                iterator.remove();
            }
        }

        // Runs against the filtered list, so a removed file counts as replaced only when a
        // same-named added file passed the check.
        checkRemoved(attachmentUpdate.getRemoved(), added, attachmentMap);

        if (!added.isEmpty()) {
            updateArchive(added, attachmentMap);
        }
    }

    /**
     * Each attachment goes to the map's path for its name, or to the generated
     * files/<prefix><name> path for unseen names; an IOException at any step becomes a
     * SynchronizationException.
     */
    public void updateArchive(@NotNull Collection<Attachment> added, @NotNull AttachmentMap attachmentMap) {
        try {
            if (!added.isEmpty()) {
                this.packageHandler.startUpdate();
                for (Attachment attachment : added) {
                    packageHandler.update(attachmentMap.getPath(attachment.getFileName()), attachment.getContent());
                }
                this.packageHandler.finishUpdate();
            }
        } catch (IOException e) {
            throw new SynchronizationException("Could not update the attachments: " + e);
        }
    }

    /**
     * Only logs and removes nothing: a removed file is reported when the map still counts it as
     * referenced and no added file of that name replaces it.
     */
    public void checkRemoved(@NotNull Collection<Attachment> removed, @NotNull Collection<Attachment> added, @NotNull AttachmentMap attachmentMap) {
        Collection<String> addedFiles = new HashSet<>();
        for (Attachment attachment : added) {
            addedFiles.add(attachment.getFileName());
        }

        for (Attachment attachment : removed) {
            if (attachmentMap.isReferenced(attachment.getFileName()) && !addedFiles.contains(attachment.getFileName())) {
                logger.warn("Can't remove attachment " + attachment.getFileName() + ", it is still referenced in a XHTML attribute.");
            }
        }
    }

    /**
     * On conversion failure the error is logged and the original image stays in the collection;
     * wrapped copies are appended after the loop, since adding during iteration would break the
     * iterator.
     */
    public void wrapImages(@NotNull Collection<Attachment> added) {
        Collection<Attachment> wrappedAttachments = new ArrayList<>();
        for (Iterator<Attachment> iterator = added.iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            if (ImagesToRtf.isImage(attachment.getFileName())) {
                ByteArrayOutputStream converted = new ByteArrayOutputStream();
                try {
                    imageToRtf.convertToRtf(attachment.getContent(), converted);
                    wrappedAttachments.add(new Attachment(attachment.getFileName()  + ".rtf",
                            new ByteArrayInputStream(converted.toByteArray())));
                    iterator.remove();
                } catch (IOException e) {
                    logger.error("Failed to wrap image " + attachment.getFileName() + " as RTF: " + e.toString(), e);
                }
            }
        }

        added.addAll(wrappedAttachments);
    }

    /**
     * Spec object id SO1 and file pic.png give files/SO1_pic.png, a null id gives files/pic.png;
     * this matches the generated path in AttachmentMap.getPath.
     */
    public static String getAttachmentFile(@Nullable String specObjectId, @NotNull Attachment attachment) {
        return specObjectId == null
                ? String.format("files/%s", attachment.getFileName())
                : String.format("files/%s_%s", specObjectId, attachment.getFileName());
    }
}
