/*
 * Builds the list of files to send for a drawing, as Attachment objects. It takes the .pad drawing
 * file, an .mp3 audio file when the drawing type calls for it, the files named by its pages, and a
 * "vnote" JPEG from the outbox folder. createAttachment returns null when a file is missing, so
 * missing files are skipped. The result is also kept in the Attachments field, which each
 * getAttachments call replaces.
 */
package net.velrirel.framework.withnote;

import android.util.Log;

import app.mail.activesync.Attachment;
import app.mail.activesync.SplitType;
import app.util.StringUtils;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.BasicApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class Segment {
	private ArrayList<Attachment> Attachments;

	private boolean FileExist(String sTarget) {
		return new File(sTarget).exists();
	}

	/**
	 * Two attachments match when their displayName values are equal or both empty. A null item
	 * never matches.
	 */
	private boolean IsExistAttachment(ArrayList<Attachment> arItem, Attachment item) {
		if (item != null) {
			Iterator<Attachment> iterator = arItem.iterator();
			while (iterator.hasNext()) {
				Attachment tag = iterator.next();
				if (StringUtils.isEqualOrBothEmpty(item.displayName, tag.displayName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The path is sPath, then "/", then sFilename, so "a.pad" in "/x/Drawing" becomes
	 * "/x/Drawing/a.pad". displayName keeps sFilename as given, and estimatedSize is the file
	 * length at the moment of the call.
	 */
	public Attachment createAttachment(String sFilename, String sPath, int nSplitAction) {
		Attachment item = null;
		String sFilePath = String.format("%s/%s", sPath, sFilename);
		File file = new File(sFilePath);
		Log.d("..........", String.format("createAttachment %s %s -> %s", sFilename, sPath, sFilePath));
		if (file.exists()) {
			item = new Attachment();
			int nSlash = sFilename.lastIndexOf("/");
			item.method = nSplitAction;
			item.displayName = sFilename;
			item.estimatedSize = file.length();
			item.fileReference = sFilePath;
			item.isInline = false;
			Log.d("..........", String.format("createAttachment UPLOAD %s -> [%s] -> %d", sFilename, item.displayName, item.estimatedSize));
		}
		return item;
	}

	/**
	 * Uses the app's Drawing and Outbox storage folders.
	 */
	public ArrayList<Attachment> getAttachments(String filename) {
		return getAttachments(filename, BasicApplication.getStorageFilename("Drawing"), BasicApplication.getStorageFilename("Outbox"));
	}

	/**
	 * Empty folder arguments fall back to the same defaults. When the .pad file is missing, the
	 * list comes back empty and the outbox image is not looked up.
	 */
	public ArrayList<Attachment> getAttachments(String drawingFile, String drawingFolder, String outboxFolder) {

		Attachment item;
		String sOutboxFile;

		Attachments = new ArrayList<Attachment>();

		if (StringUtils.isEmpty(drawingFolder)) {
			drawingFolder = BasicApplication.getStorageFilename("Drawing");
		}
		if (StringUtils.isEmpty(outboxFolder)) {
			outboxFolder = BasicApplication.getStorageFilename("Outbox");
		}

		/* DRAWING_FILE */
		item = createAttachment(String.format("%s.%s", drawingFile, "pad"), drawingFolder, SplitType.NONE.ordinal());
		if (item != null) {
			Attachments.add(item);
			if (StringUtils.isEmpty(item.fileReference) == false) {
				/* DEFAULT_DRAWING */
				Log.d("..........", String.format("createAttachment DEFAULT_DRAWING %S", item.fileReference));
				// This DrawingFile is used only to check support flags and to read the page list
				// of the .pad file.
				DrawingFile manager = new DrawingFile(null);
				if (manager.supportsContent(DrawingFile.typeBasic) == false) {
					/* AUDIO_FILE */
					Attachment voice = createAttachment(String.format("%s.%s", drawingFile, "mp3"), drawingFolder, SplitType.NONE.ordinal());
					if (voice != null) {
						Attachments.add(voice);
					}
				}

				// Pages with an empty fileName are skipped. A file named by several pages is added
				// once, because the check compares displayName.
				if (manager.loadFile(item.fileReference, true)) {
					Log.d("..........", String.format("createAttachment PAGES %d", manager.pages.size()));
					for (PageDraw page : manager.pages) {
						Log.d("..........", String.format("createAttachment FILENAME %s", page.fileName));
						if (StringUtils.isEmpty(page.fileName) == false) {
							if (manager.supportsContent(DrawingFile.typeExtended) == false) {
								Attachment pageItem = createAttachment(page.fileName, drawingFolder, SplitType.NONE.ordinal());
								if (pageItem != null) {
									if (IsExistAttachment(Attachments, pageItem) == false) {
										Attachments.add(pageItem);
									}
								}
							}
						}
					}
				}
			}

			// For drawingFile "memo", this looks for "vnote.memo.jpg" in the outbox folder.
			sOutboxFile = String.format("vnote.%s.%s", drawingFile, "jpg");
			item = createAttachment(sOutboxFile, outboxFolder, SplitType.NONE.ordinal());
			if (item != null) {
				Attachments.add(item);
			}

		}

		return Attachments;
	}

}
