/*
 * Plain holder of twelve public byte fields and one int, rpm, all starting at zero, with no
 * methods.
 */
package it.dramevio;

public class BlueBikeData {
	public byte marcia=0;
	public byte carico=0;
	public byte riga=0;
	public byte iniezione=0;
	public byte anticipo=0;
	public byte s1Acc=0;
	public byte s2Cambio=0;
	public byte s3Switch=0;
	public byte sLambda1=0;
	public byte sLambda2Marce=0;
	public byte DCInietInf=0;
	public byte DCInietSup=0;
	public int rpm=0;
}
