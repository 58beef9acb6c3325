package com.cydevia.synchronizer.ui;

import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.synchronizer.ProxyContribution;
import com.cydevia.synchronizer.model.IProxyFactory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

/**
 * Utility class to determine all contributed ui sources,
 * i.e. the {@link UIContribution}s of all {@link ProxyContribution}s
 * that define a UI contribution.
 */
public class UIContributionBean {

    @Inject
    private Map<ProxyContribution, IProxyFactory> proxyContributions;

    private final Collection<UIContribution> uiContributions;

    public UIContributionBean() {
        GuicePlatform.getGlobalInjector().injectMembers(this);

        uiContributions = new LinkedList<UIContribution>();
        for (ProxyContribution proxyContribution : proxyContributions.keySet()) {
            if ( proxyContribution.getUiContribution()!=null )
                uiContributions.add(new UIContribution(proxyContribution));
        }
    }

    public Collection<UIContribution> getContributions() {
        return uiContributions;
    }
}
