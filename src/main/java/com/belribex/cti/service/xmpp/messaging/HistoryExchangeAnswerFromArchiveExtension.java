/*
 * Adds nothing to its base; the given mode is passed straight to
 * HistoryExchangeFromArchiveExtension.
 */
package com.belribex.cti.service.xmpp.messaging;

/**
 * The archive (MAM) query that is sent, and the query/fin answers parsed back.
 */
public class HistoryExchangeAnswerFromArchiveExtension extends HistoryExchangeFromArchiveExtension {

	public HistoryExchangeAnswerFromArchiveExtension(String mode) {
		super(mode);
	}
}
