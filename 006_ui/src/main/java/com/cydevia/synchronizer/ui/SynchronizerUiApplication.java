package com.cydevia.synchronizer.ui;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The REST resources of the synchronizer's UI. They are listed here, as Jersey 1 cannot scan
 * packages of Java 17 classes.
 */
public class SynchronizerUiApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Sets.<Class<?>> newHashSet(MetaDataResource.class, SyncConfigurationResource.class, ProxyContributionResource.class,
                ObjectMapperProvider.class, SynchronizerExceptionMapper.class, JsonBodyProvider.class);
    }
}
