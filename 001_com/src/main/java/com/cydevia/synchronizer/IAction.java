package com.cydevia.synchronizer;

import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.spi.AnyTypeAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * An action that is executed on a proxy for a collection of keys.
 */
@XmlJavaTypeAdapter(AnyTypeAdapter.class)
public interface IAction {

    /**
     * execute.
     *
     * @param proxy the proxy
     * @param keys the keys
     */
    void execute(@NotNull IProxy proxy, @NotNull Collection<String> keys);
}
