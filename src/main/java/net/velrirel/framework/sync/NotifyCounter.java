/*
 * Pairs a count with a notify value. Clone copies both ints into a new counter.
 */
package net.velrirel.framework.sync;

public class NotifyCounter 
{
	public int count;						
	public int notify;
	
	public NotifyCounter() {
	}


	public NotifyCounter Clone() {
		
		NotifyCounter info = new NotifyCounter();
		
		info.count 		= this.count;
		info.notify 	= this.notify;	
		
		return info;
	}
}
