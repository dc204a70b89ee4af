/*
 * Stores the remembered login as a username, the password ciphertext and the seed that encrypted
 * it. DesCoder.decrypt(getPassword(), getSeed()) recovers the plain password, so password and seed
 * must be replaced together.
 */
package com.brivotra.beijingserv.models;

/**
 * 本机记住的登录用户（xUtils 数据表），password 为 DesCoder 加密后的密文
 */
public class User {
	private int id;
	private String username;
	private String password;
	/** 加密 password 所用的种子（每次登录重新生成） */
	private int seed;

	public User() {
	}

	public User(String username, String password, int seed) {
		this.username = username;
		this.password = password;
		this.seed = seed;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getSeed() {
		return seed;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
