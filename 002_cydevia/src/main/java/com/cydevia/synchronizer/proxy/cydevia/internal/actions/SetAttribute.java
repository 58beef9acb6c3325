package com.cydevia.synchronizer.proxy.cydevia.internal.actions;

import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.model.IProxy;
import com.cydevia.synchronizer.model.TransferItem;
import com.cydevia.synchronizer.model.UpdateResult;
import com.cydevia.synchronizer.proxy.cydevia.ISetAttributeAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * Instead of deleting work items, writes a value into one of their fields, e.g. a status
 * "deleted". The value goes through the proxy's update, so an option field takes an option id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class SetAttribute implements ISetAttributeAction {

	@XmlAttribute
	private String id;

	@XmlAttribute
	private String value;

	/**
	 * For JAXB.
	 */
	public SetAttribute() {
	}

	public SetAttribute(@NotNull String id, @NotNull String value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Sets the field of each item; the items that failed are reported in one exception.
	 */
	@Override
	public void execute(@NotNull IProxy proxy, @NotNull Collection<String> itemIds) {
		List<TransferItem> items = new ArrayList<>();
		for (String itemId : itemIds) {
			TransferItem item = new TransferItem(itemId);
			item.put(id, value);
			items.add(item);
		}
		List<UpdateResult> results = proxy.update(items);
		StringBuilder failures = new StringBuilder();
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).hasError()) {
				failures.append(' ').append(items.get(i).getId()).append(": ").append(results.get(i));
			}
		}
		if (failures.length() > 0) {
			throw new SynchronizationException("Can't set " + id + " to " + value + " of" + failures);
		}
	}

	@Override
	public String toString() {
		return "SetAttribute " + id + "=" + value;
	}
}
