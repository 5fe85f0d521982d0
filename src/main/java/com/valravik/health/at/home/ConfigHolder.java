/*
 * Holds editable connection settings for three kinds of server: a generic server with user or
 * client credentials, a FHIR endpoint with OAuth details, and a SOAP service behind an STS. Each
 * inner class stores plain values through getters and setters. String fields start empty. The FHIR
 * and SOAP settings can be filled from string resources through loadDefaults, which needs an
 * Android Context. The inner classes are not static, so each instance is created through a
 * ConfigHolder instance.
 */
package com.valravik.health.at.home;

import android.content.Context;

import app.phd.mapping.TransactionBundler.FhirRelease;

public class ConfigHolder {



	/**
	 * Credentials for a generic server: url, user name and password, a token, and region, tenant
	 * and client id and secret. All start as empty strings and change only through the setters.
	 */
	public class ServerSettings{
		private String url = "";
		private String username = "";
		private String password = "";
		private String token = "";
		private String region = "";
		private String tenant = "";
		private String clientId = "";
		private String clientSecret = "";



		public String getUrl() {
			return url;
		}

		public String getUsername() {
			return username;
		}

		public String getClientId() {
			return clientId;
		}

		public String getClientSecret() {
			return clientSecret;
		}

		public String getRegion() {
			return region;
		}

		public String getTenant() {
			return tenant;
		}

		public String getPassword(){
			return password;
		}
		public String getToken() {
			return token;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setUsername(String username) {
			this.username = username;
		}
		
		/**
		 * Does nothing with the context, so every value stays as the setters left it.
		 */
		public void initialize(Context context) {
			// No defaults to load.
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		public void setClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public void setTenant(String tenant) {
			this.tenant = tenant;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}
	/**
	 * FHIR endpoint settings: the server URL, OAuth endpoint and credentials, an optional custom
	 * header, logging, SSL and certificate checks, and the FHIR release to use.
	 */
	public class FhirSettings{
		private String name="";
		private String serverUrl = "";
		private String oauthUrl = "";
		private String customHeader="";
		private String oauthUser = "";
		private String oauthPass = "";
		private String oauthScope  = "";
		private String credentialId = "";
		private String credentialSecret =  "";
		private boolean logEnabled = false;
		/**
		 * False until loadDefaults or setSslEnabled changes it; loadDefaults turns it on.
		 */
		private boolean sslEnabled = false;
		private boolean verifyCert = true;
		/**
		 * R_400 is the release used both at construction and after loadDefaults.
		 */
		private FhirRelease fhirVersion = FhirRelease.R_400;
		/**
		 * Starts true; only setEditable changes it, and loadDefaults leaves it as it is.
		 */
		private boolean editable = true;
		public void setOauthUser(String oauthUser) {
			this.oauthUser = oauthUser;
		}
		public String getName() {
			return name;
		}

		public String getServerUrl() {
			return serverUrl;
		}
		public FhirRelease getFhirVersion() {
			return fhirVersion;
		}
		public String getCustomHeader() {
			return customHeader;
		}
		public String getCredentialId() {
			return credentialId;
		}

		public String getCredentialSecret() {
			return credentialSecret;
		}

		public String getOauthPass() {
			return oauthPass;
		}

		public String getOauthScope() {
			return oauthScope;
		}

		public String getOauthUrl() {
			return oauthUrl;
		}

		public String getOauthUser() {
			return oauthUser;
		}

		public boolean isVerifyCert() {
			return verifyCert;
		}

		public boolean isLogEnabled() {
			return logEnabled;
		}

		public boolean isSslEnabled() {
			return sslEnabled;
		}
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * Replaces every connection value with the string resources' defaults and gives the fixed
		 * name "Code FHIR". It also clears the custom header and sets SSL on, logging off,
		 * certificate checks on and release R_400. Earlier edits to these fields are lost.
		 */
		public void loadDefaults(Context context) {
			this.name = "Code FHIR";
			this.serverUrl = context.getString(R.string.fhir_url_default);
			this.oauthUrl = context.getString(R.string.fhir_oauthurl_default);
			this.oauthUser = context.getString(R.string.fhir_oauth_user_default);
			this.oauthPass = context.getString(R.string.fhir_oauth_pass_default);
			this.oauthScope = context.getString(R.string.fhir_oauth_scope_default);
			this.credentialId = context.getString(R.string.fhir_oauth_credential_id_default);
			this.credentialSecret = context.getString(R.string.fhir_oauth_credential_secret_default);
			this.customHeader = "";
			this.sslEnabled = true;
			this.logEnabled = false;
			this.verifyCert = true;
			this.fhirVersion = FhirRelease.R_400;
		}
		public void setServerUrl(String serverUrl) {
			this.serverUrl = serverUrl;
		}
		public void setFhirVersion(FhirRelease fhirVersion) {
			this.fhirVersion = fhirVersion;
		}
		public void setVerifyCert(boolean verifyCert) {
			this.verifyCert = verifyCert;
		}
		public void setCustomHeader(String customHeader) {
			this.customHeader = customHeader;
		}
		public void setLogEnabled(boolean logEnabled) {
			this.logEnabled = logEnabled;
		}

		public void setSslEnabled(boolean sslEnabled) {
			this.sslEnabled = sslEnabled;
		}
		public void setCredentialId(String credentialId) {
			this.credentialId = credentialId;
		}
		public void setCredentialSecret(String credential_secret) {
			this.credentialSecret = credential_secret;
		}
		public void setOauthPass(String oauthPass) {
			this.oauthPass = oauthPass;
		}
		public void setOauthScope(String oauthScope) {
			this.oauthScope = oauthScope;
		}
		public void setOauthUrl(String oauthUrl) {
			this.oauthUrl = oauthUrl;
		}
		/**
		 * False for a configuration set by the APS server rather than entered by the user.
		 */
		public void setEditable(boolean editable) {
			this.editable = editable;
		}


	}
	/**
	 * SOAP service settings: the service URL, plus the STS URL, user and password used with it,
	 * and a token.
	 */
	public class SoapSettings{
		private String name = "";
		private String stsUrl = "";
		private String url = "";
		private String stsUser = "";
		private String stsPass = "";
		private String token = "";

		public String getToken() {
			return token;
		}




		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}

		public String getStsPass() {
			return stsPass;
		}

		public String getStsUrl() {
			return stsUrl;
		}

		public String getStsUser() {
			return stsUser;
		}
		public void setToken(String token) {
			this.token = token;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Sets the fixed name "Dev1 Exchange" and reads the URLs and STS credentials from string
		 * resources. It also empties the token, so a stored token does not outlive the reset.
		 */
		public void loadDefaults(Context c) {
			name ="Dev1 Exchange";
			stsUrl = c.getString(R.string.soap_stsurl_default);
			url = c.getString(R.string.soap_url_default);
			stsUser = c.getString(R.string.soap_sts_user_default);
			stsPass = c.getString(R.string.soap_sts_pass_default);
			token = "";
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setStsPass(String stsPass) {
			this.stsPass = stsPass;
		}

		public void setStsUrl(String stsUrl) {
			this.stsUrl = stsUrl;
		}

		public void setStsUser(String stsUser) {
			this.stsUser = stsUser;
		}


	}
}
