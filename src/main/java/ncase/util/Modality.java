/*
 * Sets display preferences and a unit label from a modality code. NM, PET and PT, matched
 * case-insensitively, turn off both preferences and use "Cnts". CT keeps both preferences and uses
 * "HU". Any other code, including null or empty, keeps the defaults with empty units.
 */
package ncase.util;

public class Modality
{
	private boolean prefersMonochrome=true;
	private boolean prefersAbsolute=true;
	private String units = "";

	public Modality(String modality) {
		if (modality == null) return;
		if (modality.length() < 1) return;
		if (("NM".equalsIgnoreCase(modality))
		 || ("PET".equalsIgnoreCase(modality))
		 || ("PT".equalsIgnoreCase(modality))) {
			prefersMonochrome = false;
			prefersAbsolute = false;
			units = "Cnts";
		}
		else if ("CT".equalsIgnoreCase(modality)) {
			units = "HU";
		}
	}

	public boolean getPrefersMono() {
		return prefersMonochrome;
	}

	public boolean getPrefersAbsolute() {
		return prefersAbsolute;
	}

	public String getUnits() {
		return units;
	}
}
