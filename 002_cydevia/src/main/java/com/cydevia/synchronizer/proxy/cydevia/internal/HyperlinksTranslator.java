/*
 * Translates a single string value into an update that adds one hyperlink to a target Cydevia
 * hyperlink collection; only the one-way direction is supported. The link role comes from a value
 * mapping whose source value is "ROLE" or, if there is none, from the default option of the target
 * project's hyperlink role enum. An empty source or a link already present yields no change, and
 * links are never removed.
 */
package com.cydevia.synchronizer.proxy.cydevia.internal;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.synchronizer.mapping.TranslationResult;
import com.cydevia.synchronizer.mapping.ValueMapping;
import com.cydevia.synchronizer.model.CollectionUpdate;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.Side;
import com.cydevia.synchronizer.proxy.cydevia.ICydeviaProxy;
import com.cydevia.synchronizer.proxy.cydevia.model.Hyperlink;
import com.cydevia.synchronizer.spi.translators.TypesafeTranslator;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HyperlinksTranslator extends TypesafeTranslator<String, Collection<Hyperlink>, CollectionUpdate<Hyperlink>> {

    @NotNull
    private static final String             ROLE = "ROLE";
    @NotNull
    private final ICydeviaProxy            toProxy;
    @NotNull
    private final Side                      fromSide;
    @NotNull
    private final Collection<ValueMapping>  valueMappings;

    @Inject
    public HyperlinksTranslator(@Assisted @NotNull Collection<ValueMapping> valueMappings,
            @Assisted("toProxy") @NotNull IProxy toProxy,
            @Assisted @NotNull Side fromSide) {
        super(String.class, Collection.class);
        this.valueMappings = valueMappings;
        // The target proxy must be a Cydevia proxy, or this cast throws ClassCastException.
        this.toProxy = (ICydeviaProxy) toProxy;
        this.fromSide = fromSide;
    }

    @Override
    public TranslationResult<CollectionUpdate<Hyperlink>> translateBidirectionalTypesafe(String sourceBaseline,
            String sourceValue, Collection<Hyperlink> targetBaseline, Collection<Hyperlink> targetValue) {
        // Two-way translation of hyperlinks is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public TranslationResult<CollectionUpdate<Hyperlink>> translateUnidirectionalTypesafe(String sourceValue,
            Collection<Hyperlink> targetValue) {
        Collection<Hyperlink> addedLinks;
        // Null and empty strings both produce no link.
        if (sourceValue != null && !sourceValue.isEmpty()) {
            String linkRole = loadConfiguredRole();
            if (linkRole == null) {
                linkRole = loadDefaultRole();
            }
            final Hyperlink link = new Hyperlink(sourceValue, linkRole);
            // Relies on Hyperlink equality: the same text with the same role counts as already
            // present, so nothing is added.
            if (targetValue != null && targetValue.contains(link)) {
                addedLinks = Collections.emptyList();
            } else {
                addedLinks = Collections.singleton(link);
            }
        } else {
            addedLinks = Collections.emptyList();
        }
        // An empty addition becomes a result with no update and its first flag false. Otherwise
        // the update carries the added links, a null removal part and the first flag true.
        return addedLinks.isEmpty() ? new TranslationResult<CollectionUpdate<Hyperlink>>(null, false, false)
                : new TranslationResult<CollectionUpdate<Hyperlink>>(new CollectionUpdate<Hyperlink>(addedLinks, null),
                        true, false);
    }

    /**
     * Scans all mappings and keeps the last match, so mappings ROLE→"ref" and then ROLE→"spec"
     * give "spec". Returns null when no mapping has "ROLE" as its source value.
     */
    @Nullable
    private String loadConfiguredRole() {
        String linkRole = null;
        for (ValueMapping valueMapping : valueMappings) {
            if (ROLE.equals(valueMapping.getFromValue(fromSide))) {
                linkRole = valueMapping.getToValue(fromSide);
            }
        }
        return linkRole;
    }

    /**
     * Returns null when the role enum has no default option; the link is then created with a null
     * role.
     */
    @Nullable
    private String loadDefaultRole() {
        IEnumOption linkRoleOpt = toProxy.getProject().getHyperlinkRoleEnum().getDefaultOption(null);
        return linkRoleOpt == null ? null : linkRoleOpt.getId();
    }
}
