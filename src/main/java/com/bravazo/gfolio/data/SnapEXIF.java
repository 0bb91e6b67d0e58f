/*
 * Reads EXIF tags from a file through HttpHelpers.readExif and stores them as display-ready
 * strings in public fields. The constructor copies raw tag values, then passes the flash, metering
 * and colour space codes through lookup converters. It also rewrites focal length and exposure
 * bias from rational strings into formatted numbers. Any failure while reading or converting is
 * logged and swallowed, so fields not yet reached keep their defaults of null or -1.
 */
package com.bravazo.gfolio.data;

import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public class SnapEXIF implements Serializable
{
	private static final long serialVersionUID = 8306200050877467769L;
	
	public String m_dateTimeOriginal = null;
	public String m_fileSize = null;
	public String m_colorSpace = null;
	public String m_copyright = null;
	public String m_width = null;
	public String m_height = null;
	public String m_aperture = null;
	public String m_exposureBiasValue = null;
	public String m_exposureMode = null;
	public int m_exposureProgram = -1;
	public String m_exposureTime = null;
	public String m_hyperfocal = null;
	public String m_iccprofile = null;
	public String m_flash = null;
	public String m_focalLength = null;
	public String m_ISO = null;
	public String m_make = null;
	public String m_metering = null;
	public String m_model = null;
	public String m_program = null;
	public String m_sharpness = null;
	public String m_saturation = null;
	public String m_software = null;
	public String m_whiteBalance = null;

	/**
	 * Fields are assigned in order, so a throw part way through leaves earlier fields set and
	 * later ones null.
	 */
	public SnapEXIF(String file)
	{
		Map<String, String> exif;
		try
		{
			exif = HttpHelpers.readExif(file);
	        m_aperture = exif.get("FNumber");
	        m_copyright = exif.get("Copyright");
	        m_colorSpace = convertColorSpace(exif.get("ColorSpace"));
	        m_dateTimeOriginal = exif.get("DateTime");
	        m_exposureTime = exif.get("ExposureTime");
	        m_exposureBiasValue = exif.get("ExposureBiasValue");
	        m_flash = convertFlash(exif.get("Flash"));
	        m_focalLength = exif.get("FocalLength");
	        m_ISO = exif.get("ISOSpeedRatings");
	        m_make = exif.get("Make");
	        m_model = exif.get("Model");
	        m_metering = convertMetering(exif.get("MeteringMode"));
	        m_saturation = exif.get("Saturation");
	        m_software = exif.get("Software");
	        m_whiteBalance = exif.get("WhiteBalance");
			// A rational like "50/1" becomes "50", then gains the unit to read "50mm".
			if (m_focalLength != null)
				m_focalLength = convertFocalLength(m_focalLength);
			
			if (m_focalLength != null && !m_focalLength.endsWith("mm"))
				m_focalLength += "mm";
			
			String e35 = exif.get("FocalLengthIn35mmFilm");

			if (e35 != null)
				e35 = convertFocalLength(e35);
			
			if (e35 != null && !e35.endsWith("mm"))
				e35 += "mm";
			
			// The 35mm equivalent is appended only when it differs: "50mm" and "75mm" yield "50mm
			// (75mm in 35mm)", while equal values leave "50mm" alone.
			if (m_focalLength != null && e35 != null && !m_focalLength.equals(e35))
				m_focalLength += " (" + e35 + " in 35mm)";

			
			if (m_exposureBiasValue != null)
				m_exposureBiasValue = convertExposureBias(m_exposureBiasValue);
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}

	}

	/**
	 * Parses a plain number or a numerator/denominator pair and formats it with no fraction digits
	 * in the default locale. "inf", "undef" and unparsable parts count as 0, so "inf" gives "0",
	 * and "35/2" gives 17.5, which is rounded to "18".
	 */
	private String convertFocalLength(String focal)
	{
		String value = null;
		if (focal == null)
			return value;
		NumberFormat numberformat = DecimalFormat.getInstance();
		numberformat.setMaximumFractionDigits(0);
		int fractionPos = focal.indexOf("/");
		if (fractionPos == -1)
		{
			float val = 0;
			try
			{
				if (!"inf".equals(focal) && !"undef".equals(focal))
					val = Float.valueOf(focal);
			}
			catch(NumberFormatException e)
			{
				Bravazo.log("", e);
			}
			value = numberformat.format(val);
		}
		else
		{
			String fnum = focal.substring(0, fractionPos);
			float fnum_f = 0;
			try
			{
				fnum_f = Float.valueOf(fnum);
			}
			catch(NumberFormatException e)
			{
				Bravazo.log("", e);
			}
			String fdenom = focal.substring(fractionPos + 1);
			float fdenom_f = 0;
			try
			{
				fdenom_f = Float.valueOf(fdenom);
			}
			catch(NumberFormatException e)
			{
				Bravazo.log("", e);
			}
			value = numberformat.format(fnum_f/fdenom_f);
		}
		return value;
	}

	/**
	 * Same parsing as the focal length conversion but keeps up to two fraction digits, so "-2/3"
	 * gives about -0.667, formatted as "-0.67", and "1/3" gives "0.33".
	 */
	private String convertExposureBias(String exposure)
	{
		String value = null;
		if (exposure == null)
			return value;
		NumberFormat numberformat = DecimalFormat.getInstance();
		numberformat.setMaximumFractionDigits(2);
		int fractionPos = exposure.indexOf("/");
		if (fractionPos == -1)
		{
			float val = 0;
			try
			{
				if (!"inf".equals(exposure) && !"undef".equals(exposure))
					val = Float.valueOf(exposure);
			}
			catch(NumberFormatException e)
			{
				Bravazo.log("", e);
			}
			value = numberformat.format(val);
		}
		else
		{
			String fnum = exposure.substring(0, fractionPos);
			float fnum_f = 0;
			try
			{
				fnum_f = Float.valueOf(fnum);
			}
			catch(NumberFormatException e)
			{
				Bravazo.log("", e);
			}
			String fdenom = exposure.substring(fractionPos + 1);
			float fdenom_f = 0;
			try
			{
				fdenom_f = Float.valueOf(fdenom);
			}
			catch(NumberFormatException e)
			{
				Bravazo.log("", e);
			}
			value = numberformat.format(fnum_f/fdenom_f);
		}
		return value;
	}
	
	/**
	 * Maps the numeric colour space code to a name. Unlisted numbers stay as their digit string,
	 * and non-numeric input is logged and returned unchanged.
	 */
	public String convertColorSpace(String space)
	{
		if (space == null)
			return null;
		try
		{
			Integer spaceInt = new Integer(space);
			
			if (spaceInt == 1)
				space = "sRGB";
			else if (spaceInt == 2)
				space = "Adobe RGB";
			else if (spaceInt == 65533)
				space = "Wide Gamut RGB";
			else if (spaceInt == 65534)
				space = "ICC Profile";
			else if (spaceInt == 65535)
				space = "Uncalibrated";
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
		return space;
	}
	
	/**
	 * Codes 0 to 6 map to named metering modes, any other non-null string becomes "Other", and
	 * null stays null.
	 */
	public String convertMetering(String meter)
	{
		if (meter == null)
			meter = null;
		else if (meter.equals("0"))
			return "Unknown";
		else if (meter.equals("1"))
			return "Average";
		else if (meter.equals("2"))
			return "Center-weighted average";
		else if (meter.equals("3"))
			return "Spot";
		else if (meter.equals("4"))
			return "Multi-spot";
		else if (meter.equals("5"))
			return "Multi-segment";
		else if (meter.equals("6"))
			return "Partial";
		else 
			return "Other";
		return meter;
	}
	
	/**
	 * Looks up the numeric flash code in a fixed table. Codes not in the table keep their digit
	 * string, and text that is not an integer is logged and returned as given.
	 */
	public String convertFlash(String flash)
	{
		if (flash == null)
			return flash;
		try
		{
			Integer flashInt = new Integer(flash);
			
			if (flashInt ==0)
				flash = "No Flash"; 
			else if (flashInt ==1)
				flash = "Fired"; 
			else if (flashInt ==5)
				flash = "Fired, Return not detected"; 
			else if (flashInt ==7)
				flash = "Fired, Return detected"; 
			else if (flashInt ==8)
				flash = "On, Did not fire"; 
			else if (flashInt ==9)
				flash = "On, Fired"; 
			else if (flashInt ==13)
				flash = "On, Return not detected"; 
			else if (flashInt ==15)
				flash = "On, Return detected"; 
			else if (flashInt ==16)
				flash = "Off, Did not fire"; 
			else if (flashInt ==20)
				flash = "Off, Did not fire, Return not detected"; 
			else if (flashInt ==24)
				flash = "Auto, Did not fire"; 
			else if (flashInt ==25)
				flash = "Auto, Fired"; 
			else if (flashInt ==29)
				flash = "Auto, Fired, Return not detected"; 
			else if (flashInt ==31)
				flash = "Auto, Fired, Return detected"; 
			else if (flashInt ==32)
				flash = "No flash function"; 
			else if (flashInt ==48)
				flash = "Off, No flash function"; 
			else if (flashInt ==65)
				flash = "Fired, Red-eye reduction"; 
			else if (flashInt ==69)
				flash = "Fired, Red-eye reduction, Return not detected"; 
			else if (flashInt ==71)
				flash = "Fired, Red-eye reduction, Return detected"; 
			else if (flashInt ==73)
				flash = "On, Red-eye reduction"; 
			else if (flashInt ==77)
				flash = "On, Red-eye reduction, Return not detected"; 
			else if (flashInt ==79)
				flash = "On, Red-eye reduction, Return detected"; 
			else if (flashInt ==80)
				flash = "Off, Red-eye reduction"; 
			else if (flashInt ==88)
				flash = "Auto, Did not fire, Red-eye reduction"; 
			else if (flashInt ==89)
				flash = "Auto, Fired, Red-eye reduction"; 
			else if (flashInt ==93)
				flash = "Auto, Fired, Red-eye reduction, Return not detected"; 
			else if (flashInt ==95)
				flash = "Auto, Fired, Red-eye reduction, Return detected"; 
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
		return flash;
	}
}
