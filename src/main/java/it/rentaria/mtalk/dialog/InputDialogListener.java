/*
 * Base for input dialog callbacks: stores the last value given to setInput with a flag, so
 * hasInput() tells a stored null apart from no input, and declares input, cancel and dismiss
 * hooks.
 */
package it.rentaria.mtalk.dialog;

@SuppressWarnings("unused")
public abstract class InputDialogListener
{
	private boolean mHasInput;	
	private Object mInput;
	
	public InputDialogListener()
	{
		super();
		
		mHasInput=false;
		mInput=null;
	}
	
	public void setInput(Object input)
	{
		mHasInput=true;
		mInput=input;
	}
	
	boolean hasInput()
	{
		return mHasInput;
	}
	
	public Object getInput()
	{
		return mInput;
	}
	
	public abstract void onInput(Object input);
	
	public abstract void onCancel();

	public abstract void onDismiss();
}
