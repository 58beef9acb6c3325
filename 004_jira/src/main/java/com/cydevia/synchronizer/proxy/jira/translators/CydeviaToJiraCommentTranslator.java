/*
 * Turns each Cydevia comment into a JIRA comment whose text starts with a localized header naming
 * the subject, the author and the creation time.
 */
package com.cydevia.synchronizer.proxy.jira.translators;

import com.google.inject.assistedinject.Assisted;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.proxy.jira.model.JiraComment;
import com.cydevia.synchronizer.proxy.cydevia.model.Comment;
import com.cydevia.synchronizer.spi.translators.AbstractCollectionTranslator;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.inject.Inject;

public class CydeviaToJiraCommentTranslator extends AbstractCollectionTranslator<Comment,JiraComment>{

    @Inject
    public CydeviaToJiraCommentTranslator(@Assisted Collection<ValueMapping> valueMappings, @Assisted Side fromSide){
        super(valueMappings,fromSide);
    }

    protected Collection<JiraComment> mapCollection(Collection<Comment> sourceValue, Collection<JiraComment> otherValue, boolean explode) {
        Collection<JiraComment> result = new LinkedList<JiraComment>();
        for(Comment comment : sourceValue){
            // The header arguments are the subject, the best-matched author and
            // created.toString(), in that order, for the synchronizer.jira.commentHeader resource.
            String header = Localization.getString("synchronizer.jira.commentHeader", new String[]{comment.getSubject(), loadBestMatch(Collections.emptyList(), comment.getAuthor()), comment.getCreated().toString()});
            // A null body leaves only the header, while a body "Hi" gives the header, a newline
            // and then "Hi".
            String text = header + (comment.getText() == null  ? "" : ("\n" + comment.getText()));
            // The output follows sourceValue's iteration order, with one JIRA comment for each
            // source comment.
            result.add(new JiraComment(loadBestMatch(Collections.emptyList(),comment.getAuthor()),text,comment.getCreated()));
        }
        return result;
    }
}
