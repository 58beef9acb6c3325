package com.cydevia.synchronizer.configuration;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.IPostProcessingAction;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.internal.configuration.LoadContext;
import com.cydevia.synchronizer.internal.configuration.SyncPair;
import com.cydevia.synchronizer.model.Direction;

import java.util.Collection;

import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON uses the "sync_pair" root name and always builds a SyncPair. In XML the id is an XmlID, so
 * it must be unique within the document. The delete action and post-processing actions are
 * transient and not written to XML.
 */
@JsonRootName("sync_pair")
@JsonDeserialize(as = SyncPair.class)
@XmlJavaTypeAdapter(value = LoadContext.ProjectAwareAdapter.class)

public interface ISyncPair extends IProjectAware {
    /*
     * Unique id that identifies this synchronized pair.
     */
    @XmlID
    String getId();

    /*
     * Left endpoint of synchronization
     */
    IProxyConfiguration getLeft();

    /*
     * Description: Right endpoint of synchronization
     */
    IProxyConfiguration getRight();

    /*
     * Description: Configuration of field mappings
     */
    MappingConfiguration getMapping();

    /*
     * Description: Defines which side is used when synchronizer detects newly added work item
     */
    Direction getNewItemDirection();

    /*
     * Description: Defines in which direction deletions are propagated
     */
    Direction getDeleteDirection();

    /*
     * returns action which should be performed when some item is deleted on left
     */
    @XmlTransient
    @Nullable
    IAction getLeftDeleteAction();

    /**
     * Kept out of XML like its getter, so it must be set again after loading.
     */
    @XmlTransient
    void setLeftDeleteAction(@Nullable IAction action);

    /*
     * sets re-adding of items missing on right
     */
    void setReAddMissingOnRight(boolean allowReAddMissingOnRight);

    /*
     * whether items missing on right are re-added
     */
    boolean isReAddMissingOnRight();

    /**
     * returns project for which given configuration is defined or null if it is global
     */
    @Nullable
    String getProjectId();

    /**
     * actions which should be performed at the end of synchronization
     */
    @XmlTransient
    Collection<IPostProcessingAction> getPostProcessingActions();

    /**
     * sets configured actions
     */
    void setPostProcessingActions(@NotNull Collection<IPostProcessingAction> postProcessingActions);

    /**
     * Flag whether items out of query scope should be deleted
     */
    void setDeleteOutOfScope(boolean syncOutOfScope);

    /**
     * Flag whether items out of query scope should be deleted
     */
    boolean isDeleteOutOfScope();
}
