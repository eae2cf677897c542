/*
 * Handlers implement one method taking token, brand and JSON, returning result text.
 */
package com.quatatec.interfaces;

public interface BaseInterface {

	
	 String handle(String token,String brands,String jsondata)throws Exception;
	
}
