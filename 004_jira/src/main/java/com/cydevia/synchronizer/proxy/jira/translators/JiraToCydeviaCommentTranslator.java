/*
 * Copies each JIRA comment into a Cydevia comment with the best-matched author, the content and
 * the creation time, keeping the source order. loadBestMatch is called with an empty list of
 * candidates.
 */
package com.cydevia.synchronizer.proxy.jira.translators;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.proxy.jira.model.JiraComment;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;
import com.cydevia.synchronizer.spi.translators.AbstractCollectionTranslator;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.inject.Inject;

public class JiraToCydeviaCommentTranslator extends AbstractCollectionTranslator<JiraComment,Comment>{

    @Inject
    public JiraToCydeviaCommentTranslator(@Assisted Collection<ValueMapping> valueMappings, @Assisted Side fromSide){
        super(valueMappings,fromSide);
    }

    protected Collection<Comment> mapCollection(Collection<JiraComment> sourceValue,Collection<Comment> otherValue, boolean explode) {
        // An empty source gives an empty list.
        Collection<Comment> result = new LinkedList<Comment>();
        for(JiraComment comment : sourceValue){
            // The content is copied as it is, with nothing removed, and the second Comment
            // argument is null.
            result.add(new Comment(loadBestMatch(Collections.emptyList(),comment.getAuthor()),
                                   null,
                                   comment.getContent(),
                                   comment.getCreated()));
        }
        return result;
    }

}
