/*
 * Checked exception that carries whatever a failed request left behind: a response body string, a
 * numeric status code, an Apache HttpClient response, or a pair of these. Each constructor fills
 * only its own fields and leaves the rest null or zero.
 */
package com.belribex;

import org.apache.http.HttpResponse;

public class ServerErrorException extends Exception
{
	/**
	 * Stays 0 unless the (String, int) constructor was used.
	 */
	public int getStatusCode() { return statusCode; };
	
	public ServerErrorException( HttpResponse response )
	{
		this.httpResponse = response;
	}	
	
	public ServerErrorException( String response, int statusCode )
	{
		this.response = response;
		this.statusCode = statusCode;
	}	
	
	public ServerErrorException( String response )
	{
		this.response = response;
	}	

	public ServerErrorException( String response, HttpResponse httpResponse )
	{
		this.response = response;
		this.httpResponse = httpResponse;
	}
	
	public String getResponse()
	{
		return response;
	}
	
	public HttpResponse getHttpResponse()
	{
		return httpResponse;
	}

	private String response;
	private int statusCode;
	private HttpResponse httpResponse;
}
