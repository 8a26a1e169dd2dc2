package ncase.help;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The editor kit of the help pages.
 */
public class PatchedHTMLEditorKit extends HTMLEditorKit
{
}
