package com.elrotec.android.net;

import org.apache.http.HttpEntity;

/**
 * POST body of a NetworkThread request.
 */
public interface ReqData {

	/** The request body; null sends the request without one. */
	HttpEntity getHttpEntity();
}
