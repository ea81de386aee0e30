/*
 * Takes the type descriptions and icons for file-chooser entries from the chooser's file system
 * view, that is the platform's own. If no chooser was given, it falls back to the plain FileView
 * defaults.
 */
package pl.pelritec.procertum.swing;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

public class SystemFileView extends FileView {
	private JFileChooser m_chooser;

	public SystemFileView(JFileChooser chooser) {
		this.m_chooser = chooser;
	}

	@Override
    public String getTypeDescription(File f) {
		if (this.m_chooser == null) {
			return super.getTypeDescription(f);
		}
		return this.m_chooser.getFileSystemView().getSystemTypeDescription(f);
	}

	@Override
    public Icon getIcon(File f) {
		if (this.m_chooser == null) {
			return super.getIcon(f);
		}
		return this.m_chooser.getFileSystemView().getSystemIcon(f);
	}
}
