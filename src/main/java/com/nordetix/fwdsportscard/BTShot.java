/*
 * Decodes one shot payload from the sensor, held in raw. Each measure is a little-endian unsigned
 * field at a fixed offset: timestamp at bytes 0-3, duration 4-5, angle 6-7, puck velocity 8-9,
 * acceleration 10-11, velocity 12-13 and angular rate 14-15. Unit conversions and the last three
 * fields apply only when raw is exactly 16 bytes. Otherwise angle and puck velocity are returned
 * unconverted, and the last three return 0. type, flexGainValue and powerScore are all derived
 * from these getters.
 */
package com.nordetix.fwdsportscard;

import android.util.Log;

public class BTShot {

	/**
	 * Must be set before any getter runs; the getters read it directly, and a null value throws.
	 */
	public byte[] raw = null;
	public int order = 0;
	
	public BTShot() {
		
	}

	public long timestamp() {
		long result = 0;
		result |= (raw[0] & 0xFF);
		result |= ((raw[1] & 0xFF ) << 8);
		result |= ((raw[2] & 0xFF ) << 16);
		// Cast to long before shifting so a top byte of 0x80 or more stays positive: 0xFF, 0, 0,
		// 0x80 gives 0x800000FF.
		result |= ((long)(raw[3] & 0xFF ) << 24);
		return result;
	}
	
	public int duration() {
		int result = 0;

		result |= (raw[4] & 0xFF );
		result |= ((raw[5] & 0xFF ) << 8);
		return result;
	}
	
	public int angle() {
		int result = 0;

		result |= (raw[6] & 0xFF );
		result |= (raw[7] & 0xFF ) << 8;
		
		if (raw.length == 16) {
			// Converts radians to degrees and truncates: a raw value of 2 gives 114.
			result = (int)(result * 180.0 / Math.PI); // In Degree
		}
		return result;
	}
	
	public int puckVelocity() {
		int result = 0;
		
		result |= (raw[8] & 0xFF );
		result |= (raw[9] & 0xFF ) << 8;
		
		if (raw.length == 16) {
			// Multiplied by 3.6 and truncated: 10 gives 36.
			result = (int)(result * 3.6); // In Km/h
		}
		
		return result;
	}
	
	public int acceleration() {
		int result = 0;
		
		if (raw.length == 16) {
			result |= (raw[10] & 0xFF );
			result |= (raw[11] & 0xFF ) << 8;
			// Divided by standard gravity and truncated: 98 gives 9.
			result = (int)(result / 9.80665); // In G
		}
		return result;
	}
	
	public int velocity() {
		int result = 0;
		
		if (raw.length == 16) {
			result |= (raw[12] & 0xFF );
			result |= (raw[13] & 0xFF ) << 8;
			result = (int)(result * 3.6); // In Km/h
		}
		return result;
	}
	
	public int angularRate() {
		int result = 0;
		
		if (raw.length == 16) {
			result |= (raw[14] & 0xFF );
			result |= (raw[15] & 0xFF ) << 8;
			result = (int)(result * 180.0 / Math.PI); // In Degree
		}
		return result;
	}
	
	public int type() {
		
		// Compares the converted angle, so a 16-byte shot needs a raw angle of 105 or more to be
		// type 1; 104 gives 5958.
		if(angle() < 6000) {
			return 0;
		}
		else {
			return 1;
		}
	}
	
	public float flexGainValue() {
		
		// Difference of two truncated ints; it is negative when velocity exceeds puck velocity.
		return (puckVelocity() - velocity());
	}
	
	public void dump() {
		String format = String.format("velocity:%d angle:%d", 
				velocity(), 
				angle());
		
		Log.d("BTShot", format);
	}
	
	public int powerScore() {
	
		// Every measure except duration is divided by 100 before scoring.
		float PeakVelocityVar = (float) (puckVelocity()/100.0);  //puckSpeed
		float PeakVelocityAndFlexVar = (float) (velocity()/100.0); // shotSpeed
		float FlexGainVar = (float) (flexGainValue()/100.0);
		float AccelerationVar = (float) (acceleration()/100.0);
		float DurationVar = (float) (duration()); //In ms
		float AngleOfShootingMotionVar = (float) (angle()/100.0);
		float UncoiledAngularRateVar = (float) (angularRate()/100.0);
		
		int PowerScore = 0;
		
		// Duration bands add from 500 down to 150, and 1000 ms or more adds nothing; for example,
		// 150 ms adds 500.
		if(DurationVar >= 0 && DurationVar < 200)		// Excellent 200 ms
		{
			PowerScore += 500;
		}
		else if(DurationVar < 400)	// Good 400 ms
		{
			PowerScore += 400;
		}
		else if(DurationVar < 500 )	// Average 500 ms
		{
			PowerScore += 400;
		}
		else if(DurationVar < 750 )	// Bad 750 ms
		{
			PowerScore += 300;
		}
		else if(DurationVar < 1000 )	// Horrible 1000 ms
		{
			PowerScore += 150;
		}		
		
		// Angle bands use the value divided by 100: a converted 2500 becomes 25 and adds 400,
		// while 180 or more adds nothing.
		if(AngleOfShootingMotionVar >= 0 && AngleOfShootingMotionVar < 30)	// Excellent 30 degrees
		{
			PowerScore += 400;
		}
		else if(AngleOfShootingMotionVar < 45)// Good 45 degree
		{
			PowerScore += 300;
		}
		else if(AngleOfShootingMotionVar < 70) //  Average 70 degree
		{
			PowerScore += 300;
		}
		else if(AngleOfShootingMotionVar < 120) // Bad 120 degree
		{
			PowerScore += 250;
		}
		else if(AngleOfShootingMotionVar < 150)// Horrible 150 degree
		{
			PowerScore += 200;
		}
		else if(AngleOfShootingMotionVar < 180)	 // Extremely Horrible 180 degree
		{
			PowerScore += 200;
		}
		
		// Each speed term is converted with Constants.kMetricToImperialRatio, times 10, and
		// rounded half up. It is added only when the scaled angle is from 0 to below 360.
		float PeakVelocityVarImperial = (float) (PeakVelocityVar * Constants.kMetricToImperialRatio); // kph to mph
		if(AngleOfShootingMotionVar >= 0.0 && AngleOfShootingMotionVar< 45.0)
		{			
			PowerScore += (int) (10.0F * PeakVelocityVarImperial + 0.5);
		}
		else if(AngleOfShootingMotionVar>= 45.0 && AngleOfShootingMotionVar < 360.0)
		{
			PowerScore += (int) (10.0F * PeakVelocityVarImperial + 0.5);
		}
		
		// An acceleration of 300 becomes 3.0 and adds 150.
		PowerScore += (int) (AccelerationVar * 50.0 + 0.5); // Scoring based on G-force
		
		
		PeakVelocityAndFlexVar =  (float) (PeakVelocityAndFlexVar * Constants.kMetricToImperialRatio); //kph to mph								
		
		if(AngleOfShootingMotionVar >= 0.0 && AngleOfShootingMotionVar< 45.0)
		{			
	        PowerScore += (int) (PeakVelocityAndFlexVar * 10.0 + 0.5);
		}
		else if(AngleOfShootingMotionVar >= 45.0 && AngleOfShootingMotionVar < 360.0 )
		{
			PowerScore += (int) (PeakVelocityAndFlexVar * 10.0 + 0.5);
		}
			
		
		if(AngleOfShootingMotionVar >= 0.0 && AngleOfShootingMotionVar< 45.0)
		{			
			PowerScore += (int) (UncoiledAngularRateVar * 1.0 + 0.5);
		}
		else if(AngleOfShootingMotionVar >= 45.0 && AngleOfShootingMotionVar < 360.0 )
		{
			PowerScore += (int) (UncoiledAngularRateVar * 1.0 + 0.5);
		}
		
				
		FlexGainVar = (float) (FlexGainVar * Constants.kMetricToImperialRatio);
		
		// A negative flex gain adds nothing.
		if(FlexGainVar >=0)
		{
			if(AngleOfShootingMotionVar >= 0.0 && AngleOfShootingMotionVar< 45.0)
			{			
				PowerScore += (int) (50.0F * FlexGainVar + 0.5);
			}
			else if(AngleOfShootingMotionVar >= 45.0 && AngleOfShootingMotionVar <360.0 )
			{
				PowerScore += (int) (50.0F * FlexGainVar + 0.5);
			}			
		}
		
		return PowerScore;
	}
}
