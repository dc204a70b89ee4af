package com.brivotra.beijingserv.models;

/**
 * 本机记住的登录用户（xUtils 数据表），password 为 DesCoder 加密后的密文
 */
public class User {
	private int id;
	private String username;
	private String password;

	public User() {
	}

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
