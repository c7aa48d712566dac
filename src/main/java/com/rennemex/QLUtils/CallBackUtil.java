/*
 * Shared GWT AsyncCallback that ignores successful results and prints the stack trace of every
 * failure it receives.
 */
package com.rennemex.QLUtils;

import com.google.gwt.user.client.rpc.AsyncCallback;

public class CallBackUtil
{		
	public static final AsyncCallback callBackTrace = new AsyncCallback()
													  {
														  public void onSuccess( Object result )
														  {
														  }

														  public void onFailure(
														   Throwable caught )
														  {
															  caught.printStackTrace();
														  }

													  };	


}
