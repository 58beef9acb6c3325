package com.cydevia.synchronizer.proxy.reqif;

import java.io.InputStream;

/**
 * Provides access to the content of a reqif file.
 *
 */
public interface IReqIfContentAccessor {

	/**
	 * @return content{@link InputStream} for the current file revision
	 */
	InputStream getContent();

	/**
	 * Updates the reqif file with the given content.
	 *
	 * @param newContent new{@link InputStream} of reqif file content
	 */
	void updateContent(InputStream newContent);

	/**
	 * @return current reqif content revision
	 */
	String getContentRevision();

	/**
	 * @return current reqif file location
	 */
	String getContentLocation();


}
