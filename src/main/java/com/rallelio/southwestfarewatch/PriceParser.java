package com.rallelio.southwestfarewatch;

public class PriceParser {
	// Parses a fare string; empty or invalid input yields 0.0
	static Double parsePrice(String fareStr) {
		Double fare;
		try{
			// A null input throws, which is caught and gives 0.0 too.
			if (fareStr.isEmpty()) {
				fare = 0.0;
			} else {
				fare = Double.valueOf(fareStr);
			}
		} catch(Exception e) {
			fare = 0.0;
		}
		return fare;
	}
}
