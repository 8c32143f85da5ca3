/*
 * Adapter for one flat list split into sections headed by SeparatorItem rows. sectionCount[i]
 * counts every row of section i, including its separator, so a section starts at the sum of the
 * counts before it. When the user section is on, it takes slot 0, ahead of one slot per character
 * of the index string. getSection(String) maps a key to a slot, addItem inserts at the end of that
 * slot, and removeItem keeps the counts in step with the rows.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.util.Log;

import java.util.List;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.util.StringUtils;
import net.velrirel.framework.items.SeparatorItem;
import net.velrirel.story.recorder.R;

public class SectionListAdapter extends ItemAdapter 
{
	/**
	 * Left at its default of 0, which keeps it distinct from the Korean value 1 and the other
	 * value 2.
	 */
	private static int ENGLISH_ALPHABET;
	private static int KOREAN_ALPHABET = 1;
	private static int ETC_ALPHABET = 2;

	private String  sectionIndex="ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private int		nSectionType = ENGLISH_ALPHABET;
	private int[]	sectionCount;
	private boolean bNewSection=false;
	private Context context=null;
	private int 	nUserSection=0;
	private String  userSectionName;
	
	public SectionListAdapter(Context context, List<CellTemplate> list, String szIndex, boolean bUser) {
		super(context, list);
		nUserSection=bUser?1:0;
		sectionIndex=szIndex;
		// One counter per index character, plus one leading counter for the user section when
		// bUser is set.
		sectionCount=new int[sectionIndex.length()+getUserSectionCount()];
		this.context=context;
		// Falls back to a fixed English title when no Context is available to read the resource.
		userSectionName=context!=null?context.getString(R.string.NEW_MEMBER_TITLE):"New Member";
		nSectionType=getAlphabetType(szIndex);
		bNewSection=bUser;
	}
	
	/**
	 * Same as the first constructor, except that a non-empty szUser replaces the resource title of
	 * the user section. Both branches size sectionCount the same way.
	 */
	public SectionListAdapter(Context context, List<CellTemplate> list, String szIndex, String szUser, boolean bUser) {
		super(context, list);
		sectionIndex=szIndex;
		this.context=context;
		bNewSection=bUser;
		nSectionType=getAlphabetType(szIndex);
		if(!StringUtils.isEmpty(szUser)) {
			userSectionName=szUser;
			nUserSection=bUser?1:0;
			sectionCount=new int[sectionIndex.length()+getUserSectionCount()];
		}
		else {
			userSectionName=context!=null?context.getString(R.string.NEW_MEMBER_TITLE):"New Member";
			nUserSection=bUser?1:0;
			sectionCount=new int[sectionIndex.length()+getUserSectionCount()];
		}
	}

	/**
	 * An index that starts with ㄱ is treated as Korean, one that starts with a or A as English,
	 * and anything else matches the raw first character. An empty index throws in charAt.
	 */
	private int getAlphabetType(String szIndex) {
		char p=szIndex.charAt(0);
		Log.d(".............", String.format("SECTION %c %d", p, (int)p));

		
		if(p=='ㄱ')
			return KOREAN_ALPHABET;
		
		return (p=='a' || p=='A') ? ENGLISH_ALPHABET:ETC_ALPHABET;
	}
	
	public void addItem(CellTemplate item, int nSection) {
		int nPos=getPosition(nSection, true);
		// A slot past the array, or a slot in front of the letter slots, goes into the user
		// section when that section is enabled. Otherwise the item is silently dropped.
		if(nPos<0 || nSection < (bNewSection?nUserSection:0)) {
			if(bNewSection) {
				if(sectionCount[0]==0) {
					insert(new SeparatorItem(userSectionName), 0);
					sectionCount[0]++;
				}
				// The user section is always first, so its end is simply sectionCount[0].
				insert(item, sectionCount[0]);
				sectionCount[0]++;
			}
			return;
		}
		else {
			// Trace with counts [2,0,3] and no user section. addItem(x,1) gets nPos 2. Because the
			// slot is empty, a separator for sectionIndex.charAt(1) is inserted at row 2, then x
			// goes to row 3 and the count becomes 2.
			int nCount=sectionCount[nSection];
			
			if(nCount==0) {
				// With the user section in slot 0, slot n shows index letter n-1. The result is
				// clamped at 0.
				int sec=nSection-(bNewSection?1:0);
				insert(new SeparatorItem(String.format("%c", sectionIndex.charAt(sec<0?0:sec))), nPos);
				
				sectionCount[nSection]++;
				nPos++;
			}
			insert(item, nPos);
		}
		sectionCount[nSection]++;
	}

	// bSec: whether a separator is inserted when the section is still empty
	public void addItem(CellTemplate item, int nSection, boolean bSec) {
		int nPos=getPosition(nSection, true);
		if(nPos<0 || nSection < (bNewSection?nUserSection:0)) {
			if(bNewSection) {
				if(bSec) {
					if(sectionCount[0]==0) {
						insert(new SeparatorItem(userSectionName), 0);
						sectionCount[0]++;
					}
				}
				insert(item, sectionCount[0]);
				sectionCount[0]++;
			}
			return;
		}
		else {
			int nCount=sectionCount[nSection];
			
			// With bSec false, no separator row is inserted, so the count covers items only.
			if(bSec) {
				if(nCount==0) {
					int sec=nSection-(bNewSection?1:0);
					insert(new SeparatorItem(String.format("%c", sectionIndex.charAt(sec<0?0:sec))), nPos);
					
					sectionCount[nSection]++;
					nPos++;
				}
			}
			insert(item, nPos);
		}
		sectionCount[nSection]++;
	}
	
	@Override
	public void clear() {
		super.clear();
		
		// The counters are zeroed with the rows, so getPosition offsets match the empty list.
		for(int i=0; i<sectionCount.length; i++) sectionCount[i]=0;
	}
	
	/**
	 * Sums the counts of the earlier sections to get the first row. bLastIndex adds the section's
	 * own count to point just past its last row. With counts [1,3,2], section 2 gives 4, or 6 with
	 * bLastIndex. Returns -1 for a section not in the array.
	 */
	protected int getPosition(int nSection, boolean bLastIndex) {
		if(sectionCount.length<=nSection)
			return -1;
		
		int nPos=0;
		int n=0;
		while(true) {
			if(n>=nSection) break;
			
			nPos+=sectionCount[n];
			n++;
		}
		
		return bLastIndex?nPos+sectionCount[nSection]:nPos;
	}
	
	public int getPositionForSection(int section) {
		return getPosition(section, false);
	}
	
	/**
	 * Returns the section that holds the row at nPos (the first whose running total passes
	 * nPos), or -1 past the end.
	 */
	protected int getSection(int nPos) {
		int nSection=0;
		int nTotal=0;
		// With counts [1,3,2], row 3 reaches a running total of 4 in section 1. Row 6 never passes
		// a total and gives -1.
		while(true) {
			if(nSection>=sectionCount.length) {
				nSection=-1;
				break;
			}
			
			nTotal+=sectionCount[nSection];
			if(nTotal>nPos) break;
			
			nSection++;
		}
		
		return nSection;
	}
	
	public int getSection(String szKey, boolean bNew) {
		// A new entry goes straight into the user section when one exists.
		if(bNew && bNewSection && sectionCount.length>0)
			return 0;
			
		char p=szKey.charAt(0);
		Log.d(".............", String.format("SECTION %c %d", p, (int)p));
		int nIndex=1;
		// The loop runs once; its breaks act as an exit from the chain of tests.
		do {
			if(nSectionType==KOREAN_ALPHABET) {

				// The whole key is compared against each initial-consonant syllable boundary. A
				// key starting with the bare consonant also matches. Rows ㄱ to ㅎ map to 0 to 13,
				// Latin first characters to 14 and all others to 15.
				if(szKey.compareTo("가")>=0 && szKey.compareTo("나")<0 || szKey.startsWith("ㄱ")) {
					nIndex=0;
					break;
				}
				
				if(szKey.compareTo("나")>=0 && szKey.compareTo("다")<0 || szKey.startsWith("ㄴ")) {
					nIndex=1;
					break;
				}
				
				if(szKey.compareTo("다")>=0 && szKey.compareTo("라")<0 || szKey.startsWith("ㄷ")) {
					nIndex=2;
					break;
				}
				
				if(szKey.compareTo("라")>=0 && szKey.compareTo("마")<0 || szKey.startsWith("ㄹ")) {
					nIndex=3;
					break;
				}
				
				if(szKey.compareTo("마")>=0 && szKey.compareTo("바")<0 || szKey.startsWith("ㅁ")) {
					nIndex=4;
					break;
				}
				
				if(szKey.compareTo("바")>=0 && szKey.compareTo("사")<0 || szKey.startsWith("ㅂ")) {
					nIndex=5;
					break;
				}
				
				if(szKey.compareTo("사")>=0 && szKey.compareTo("아")<0 || szKey.startsWith("ㅅ")) {
					nIndex=6;
					break;
				}
				
				if(szKey.compareTo("아")>=0 && szKey.compareTo("자")<0 || szKey.startsWith("ㅇ")) {
					nIndex=7;
					break;
				}
				
				if(szKey.compareTo("자")>=0 && szKey.compareTo("차")<0 || szKey.startsWith("ㅈ")) {
					nIndex=8;
					break;
				}
				
				if(szKey.compareTo("차")>=0 && szKey.compareTo("카")<0 || szKey.startsWith("ㅊ")) {
					nIndex=9;
					break;
				}
				
				if(szKey.compareTo("카")>=0 && szKey.compareTo("타")<0 || szKey.startsWith("ㅋ")) {
					nIndex=10;
					break;
				}
				
				if(szKey.compareTo("타")>=0 && szKey.compareTo("파")<0 || szKey.startsWith("ㅌ")) {
					nIndex=11;
					break;
				}
				
				if(szKey.compareTo("파")>=0 && szKey.compareTo("하")<0 || szKey.startsWith("ㅍ")) {
					nIndex=12;
					break;
				}
				
				if(szKey.compareTo("하")>=0 && szKey.compareTo("힝")<0 || szKey.startsWith("ㅎ") || szKey.startsWith("힝")) {
					nIndex=13;
					break;
				}
							
				if(p>='A' && p<='z') {
					nIndex=14;
					break;
				}
				
				nIndex=15;
				break;
			}
			else if(nSectionType==ENGLISH_ALPHABET) {
				// Lower case is lifted by the ASCII distance of 32, so "kim" looks up 'K' and gets
				// 10 with the default index. Characters not in the index go to its last slot.
				char c=(Character.isUpperCase(szKey.charAt(0)))?szKey.charAt(0):(char)(szKey.charAt(0)-32);
				nIndex=sectionIndex.indexOf(c);
				if(nIndex<0)
					nIndex=sectionIndex.length()-1;
				break;
			}
			else {
				nIndex=sectionIndex.indexOf(p);
				if(nIndex<0)
					nIndex=sectionIndex.length()-1;
				break;
			}
		} while(true);
		
		// The result is shifted past the user slot so that it indexes sectionCount directly.
		return nIndex+getUserSectionCount();
	}
	public int getSectionForPosition(int position) {
		return getSection(position);
	}

	/** The sections' titles: the user section's name first when there is one, then the letters. */
	public Object[] getSections() {
		Object[] sections=new Object[sectionCount.length];
		for(int i=0; i<sections.length; i++)
			sections[i]=i<getUserSectionCount()?userSectionName:String.valueOf(sectionIndex.charAt(i-getUserSectionCount()));
		return sections;
	}

	public int getUserSectionCount() {
		return nUserSection;
	}

	@Override
	public void removeItem(int nPos) {
		// Returns early for a negative row or a row past every section.
		int nSection=getSection(nPos);
		if(nPos<0 || nSection<0) return;
		
		CellTemplate item=getItem(nPos);
		if(item!=null) {
			remove(item);
			sectionCount[nSection]--;
			// only the separator is left, so remove it as well
			if(sectionCount[nSection]==1) {
				item=getItem(nPos-1); 
				if(item!=null) {
					remove(item);
					sectionCount[nSection]--;
				}
			}
		}
	}
	
}
