/*
 * Produces random tokens from a SecureRandom held by each instance.
 */
package it.veldedex.core.common.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Token esclusivamente alfanumerico
 */
public final class RandomToken {

	private SecureRandom random = new SecureRandom();

	public String nextToken() {
		// 130 random bits written in base 32 give at most 26 characters drawn from 0-9 and a-v.
		return new BigInteger(130, random).toString(32);

	}

}
