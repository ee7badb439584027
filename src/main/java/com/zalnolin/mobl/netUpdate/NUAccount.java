package com.zalnolin.mobl.netUpdate;

import java.util.Date;

/**
 * The subscription program the update server reports for this device.
 */
public class NUAccount {
	private static final NUAccount account = new NUAccount();
	private String programName;
	private Date programExpiration;

	public static NUAccount getAccount() {
		return account;
	}

	public synchronized void programName(String name) {
		programName = name;
	}

	public synchronized void programExpiration(Date expiration) {
		programExpiration = expiration;
	}
}
