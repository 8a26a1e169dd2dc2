package com.jaltetia.client.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import ncase.util.DicomDict;

/**
 * Editable choice of a DICOM tag, typed as a tag ("[0x0008][0x0060]") or a name ("Modality"),
 * resolved through DicomDict.
 */
public class TagChooser extends JComboBox
{
	private static final String[] presetTags = {"Modality", "Station Name", "Institution Name", "Manufacturer", "Procedure", "Body Part"};

	public TagChooser()
	{
		super(presetTags);
		setEditable(true);
		setSelectedItem("");
	}

	public void setSelectedTag(String tag)
		{ setSelectedItem(tag); }

	/** The text as typed (the editor's text, since an edit is committed only on Enter). */
	public String getSelectedTag()
	{
		Component c = getEditor().getEditorComponent();
		if (c instanceof JTextField)
			return ((JTextField)c).getText();
		Object o = getSelectedItem();
		return o == null ? null : o.toString();
	}

	public String getSelectedTagDicomName()
		{ return DicomDict.getDicomName(getSelectedTag()); }

	public boolean isValidTagSelected()
		{ return DicomDict.isDicomTag(getSelectedTagDicomName()); }

	public String getSelectedTagType()
		{ return info(0); }

	public String getSelectedTagDescription()
		{ return info(2); }

	private String info(int i)
	{
		String[] info = DicomDict.getInfo(getSelectedTagDicomName());
		return info == null ? null : info[i];
	}
}
