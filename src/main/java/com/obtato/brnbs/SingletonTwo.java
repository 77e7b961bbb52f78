/*
 * The single instance is built when the JVM first initializes Holder.
 */
package com.obtato.brnbs;

public final class SingletonTwo {
	
	
	
	static final class Holder {

		

	
		public static final SingletonTwo INSTANCE = new SingletonTwo();

	
	
	}

	

	
	private SingletonTwo(){} 

}
