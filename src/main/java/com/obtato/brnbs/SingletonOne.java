/*
 * The single instance is built when the JVM first initializes Holder.
 */
package com.obtato.brnbs;

public final class SingletonOne {
	
	
	
	static final class Holder {

		

	
		public static final SingletonOne INSTANCE = new SingletonOne();

	
	
	}

	

	
	private SingletonOne(){} 

}
