/*
 * Models an interaction account on the server. An instance is built field by field, or from a JSON
 * object the server returns, and is then read and changed through plain accessors. fromJSON fills
 * every field except password, which the caller must set afterwards if it is needed.
 */
package com.brivotra.beijingserv.models;

import org.json.JSONObject;

/**
 * 政民互动的登录用户（服务器上的账号），password 为明文
 */
public class InteractUser {
	private long id;
	private String username;
	private String password;
	private String email;
	private String telephone;

	public InteractUser() {
	}

	public InteractUser(long id, String username, String password, String email, String telephone) {
		this.id = id;
		this.username = username;
		this.password = password;
		this.email = email;
		this.telephone = telephone;
	}

	/**
	 * Missing keys do not throw: optLong gives 0 and optString gives an empty string. For example,
	 * {"id":7} yields id 7, username "", email "" and password null.
	 */
	public static InteractUser fromJSON(JSONObject json) {
		InteractUser user = new InteractUser();
		user.id = json.optLong("id");
		user.username = json.optString("username");
		user.email = json.optString("email");
		user.telephone = json.optString("telephone");
		return user;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
