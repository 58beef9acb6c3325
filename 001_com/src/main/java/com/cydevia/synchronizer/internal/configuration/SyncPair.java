/*
 * JAXB-bound sync pair: the id, both directions and the re-add flag are XML attributes, and left,
 * right and mapping are elements written in that order. The delete action, project id,
 * post-processing actions and the out-of-scope flag are transient and set at runtime, so they are
 * neither read from nor written to the file. SyncConfiguration indexes pairs by getId, so the id
 * decides which pair another pair with the same id replaces.
 */
package com.cydevia.synchronizer.internal.configuration;

import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.IPostProcessingAction;
import com.cydevia.synchronizer.IProxyConfiguration;
import com.cydevia.synchronizer.configuration.ISyncPair;
import com.cydevia.synchronizer.configuration.MappingConfiguration;
import com.cydevia.synchronizer.model.Direction;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "left", "right", "mapping" })
public class SyncPair implements ISyncPair {

    // Written after left and right because of the propOrder declared on the class.
    @XmlElement
    private MappingConfiguration mapping;
    @XmlAttribute
    private String id;
    // Both directions stay null unless they appear as attributes or are set through their setters.
    @XmlAttribute
    private Direction newItemDirection;
    @XmlAttribute
    private Direction deleteDirection;
    // Runtime-only action; null until setLeftDeleteAction is called.
    @XmlTransient
    @Nullable
    private IAction leftDeleteAction;
    // With field access and no transient marker, left and right are bound as XML elements; while
    // reading, the proxy configurations found in them can be tracked so their connection ids are
    // resolved later.
    private IProxyConfiguration left;
    private IProxyConfiguration right;
    // Absent from the XML means false.
    @XmlAttribute
    private boolean reAddMissingOnRight;
    // Filled through setProject at runtime; SyncConfiguration.removeConnection lets a connection
    // be deleted only when every pair that uses it on the right has no project id.
    @XmlTransient
    private String projectId;
    // Null until setPostProcessingActions is called; the getter returns null in that case rather
    // than an empty collection.
    @XmlTransient
    @Nullable
    private Collection<IPostProcessingAction> postProcessingActions;
    // Runtime-only flag, false until set.
    @XmlTransient
    private boolean deleteOutOfScope;

    /**
     * Default constructor for the marshalling library.
     */
    @Deprecated
    public SyncPair() {
    }

    // For code building pairs directly; mapping, directions and flags keep their defaults until
    // set.
    public SyncPair(String id, IProxyConfiguration left, IProxyConfiguration right) {
        this.id = id;
        this.left = left;
        this.right = right;
    }

    @Override
    public IProxyConfiguration getLeft() {
        return left;
    }

    @Override
    public IProxyConfiguration getRight() {
        return right;
    }

    @Override
    public MappingConfiguration getMapping() {
        return mapping;
    }

    public void setMapping(MappingConfiguration mapping) {
        this.mapping = mapping;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Direction getNewItemDirection() {
        return newItemDirection;
    }

    public void setNewItemDirection(Direction newItemDirection) {
        this.newItemDirection = newItemDirection;
    }

    @Override
    public Direction getDeleteDirection() {
        return deleteDirection;
    }

    public void setDeleteDirection(Direction deleteDirection) {
        this.deleteDirection = deleteDirection;
    }

    @Override
    @Nullable
    public IAction getLeftDeleteAction() {
        return leftDeleteAction;
    }

    @Override
    public void setLeftDeleteAction(@Nullable IAction leftDeleteAction) {
        this.leftDeleteAction = leftDeleteAction;
    }

    @Override
    public boolean isReAddMissingOnRight() {
        return reAddMissingOnRight;
    }

    @Override
    public void setReAddMissingOnRight(boolean reAddMissingOnLeft) {
        this.reAddMissingOnRight = reAddMissingOnLeft;
    }

    @Override
    @Nullable
    public String getProjectId() {
        return projectId;
    }

    @Override
    public void setProject(String projectId) {
        this.projectId = projectId;
    }

    @Override
    @XmlTransient
    public Collection<IPostProcessingAction> getPostProcessingActions() {
        return postProcessingActions;
    }

    @Override
    public void setPostProcessingActions(@NotNull Collection<IPostProcessingAction> actions) {
        this.postProcessingActions = actions;
    }

    @Override
    public void setDeleteOutOfScope(boolean delete) {
        this.deleteOutOfScope = delete;
    }

    @Override
    public boolean isDeleteOutOfScope() {
        return deleteOutOfScope;
    }

    // Lists every field, including the transient runtime ones, so a logged pair shows its full
    // state.
    @Override
    public String toString() {
        return new StringBuilder("SyncPair [id=").append(id)
                .append(", projectId=").append(projectId)
                .append(", left=").append(left)
                .append(", right=").append(right)
                .append(", newItemDirection=").append(newItemDirection)
                .append(", deleteDirection=").append(deleteDirection)
                .append(", deleteOutOfScope=").append(deleteOutOfScope)
                .append(", leftDeleteAction=").append(leftDeleteAction)
                .append(", reAddMissingOnRight=").append(reAddMissingOnRight)
                .append(", postProcessingActions=").append(postProcessingActions)
                .append(", mapping=").append(mapping).append("]").toString();
    }

}
