/*
 * Adds the callback that receives the data once it is ready.
 */
package com.cymelia.docushare.android.fragment.state.base;

public interface DataState<Data> extends State {

	void onReady(Data data);

}
