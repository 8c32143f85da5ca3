/*
 * Holds a list of code entries loaded from an XML resource and answers lookups between numeric
 * codes, code names and descriptions. A caller fills the list through one of the GetRecords
 * loaders, which parse the resource with createFromXml, and the getters then scan that shared list
 * in order. Entries marked hidden are dropped while parsing, and most lookups also skip hidden
 * entries, so a list assigned straight to the public field is filtered the same way.
 * getXmlResource picks the resource for a ContactField so callers can load by field kind.
 */
package net.velrirel.framework.codes;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.framework.withnote.ConstantIds;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CodeTable
{
   /**
    * Shared list that every lookup scans. Each successful GetRecords load replaces it wholesale,
    * and it starts empty, so lookups made before loading return their not-found defaults.
    */
   public ArrayList<PropertyEntry> m_ArrayList = null;

   public CodeTable()
   {
      m_ArrayList = new ArrayList<PropertyEntry>();
   }

   /**
    * Returns the description of the first visible entry with this value, or an empty string when
    * none matches.
    */
   public String GetCodeDescription(int nCode)
   {
      for(int i = 0; i < m_ArrayList.size(); i++)
      {
         PropertyEntry entry = m_ArrayList.get(i);
         if(entry.bHidden == false && entry.nValue == nCode)
            return m_ArrayList.get(i).szDescription;
      }

      return "";
   }

   public String GetCodeName(int nCode)
   {
      for(int i = 0; i < m_ArrayList.size(); i++)
      {
         PropertyEntry entry = m_ArrayList.get(i);
         if(entry.bHidden == false && entry.nValue == nCode)
            return m_ArrayList.get(i).szCodeName;
      }

      return "";
   }

   // Position among the visible entries; 0 when the code is not found
   public int GetPosition(int nCode)
   {
      // Counts only visible entries, so hidden entries do not shift positions; e.g. visible values
      // 5, 7, 9 give GetPosition(9) = 2. The first visible entry also yields 0.
      int nIndex = 0;

      for(int i = 0; i < m_ArrayList.size(); i++)
      {
         PropertyEntry entry = m_ArrayList.get(i);
         if(entry.bHidden == false)
         {
            if(entry.nValue == nCode)
               return nIndex;

            nIndex = nIndex + 1;
         }
      }

      return 0;
   }

   /**
    * Exact, case-sensitive match on the description of the first visible entry. Returns 0 when
    * nothing matches, which looks the same as a match on an entry whose value is 0.
    */
   public int GetValue(String str_Desc)
   {
      int nValue = 0;

      for(int i = 0; i < m_ArrayList.size(); i++)
      {
         PropertyEntry entry = m_ArrayList.get(i);
         if(entry.bHidden == false)
         {
            if(entry.szDescription.compareTo(str_Desc) == 0)
            {
               nValue = entry.nValue;
               break;
            }
         }
      }
      
      return nValue;
   }

   /**
    * Unlike the other value lookups, this one ignores the hidden flag and returns null rather than
    * a default when no entry has the value.
    */
   public PropertyEntry GetCodeRecord(int nValue)
   {
      for(int i = 0; i < m_ArrayList.size(); i++)
      {
         if(m_ArrayList.get(i).nValue == nValue)
            return m_ArrayList.get(i);
      }
      
      return null;
   }

   /**
    * Includes every entry in list order regardless of the hidden flag, so index i of the result
    * matches index i of the list.
    */
   public String[] GetStringArray()
   {
      List<String> s = new ArrayList<String>();
      
      for(int i = 0; i < m_ArrayList.size(); i++)
         s.add(m_ArrayList.get(i).szDescription);
      
      return s.toArray(new String[s.size()]);
   }

   public ArrayList<PropertyEntry> GetRecords()
   {
      return m_ArrayList;
   }

   public ArrayList<PropertyEntry> GetRecords(Context context, int nResourceId)
   {
      try
      {
         // On an exception the stack trace is printed and the previous list is kept. If the parser
         // returns null for a malformed element, the field becomes null.
         m_ArrayList = createFromXml(context, nResourceId);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return m_ArrayList;
   }

   public ArrayList<PropertyEntry> GetRecords(Context context, ContactField type)
   {
      // An unmapped type yields resource id 0. Loading that id throws inside the try, so the
      // previous list stays in place.
      int nResource = getXmlResource(context, type);
      try
      {
         m_ArrayList = createFromXml(context, nResource);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return m_ArrayList;
   }

   public ArrayList<PropertyEntry> createFromXml(Context context, int resid) throws IOException, XmlPullParserException
   {
      ArrayList<PropertyEntry> list = null;
      XmlResourceParser parser = context.getResources().getXml(resid);

      try
      {
         list = createFromXml(context, parser);
      }
      finally
      {
         // Closes the resource parser even when parsing throws, so it is released on every path.
         parser.close();
      }
      return list;
   }

   public ArrayList<PropertyEntry> createFromXml(Context context, XmlPullParser parser) throws IOException, XmlPullParserException
   {
      // Starts null, so child tags such as Value must sit inside a Properties element. One seen
      // before any Properties start would dereference null.
      PropertyEntry entry = null;
      ArrayList<PropertyEntry> al = new ArrayList<PropertyEntry>();

      while (true)
      {
         int nEvent = parser.next();
         if(nEvent == XmlPullParser.END_DOCUMENT)
            break;
         else
         {
            if(nEvent == XmlPullParser.START_TAG)
            {
               String name = parser.getName();
               if(name.equals("Properties"))
               {
                  entry = new PropertyEntry();
               }
               else if(name.equals("CodeName"))
               {
                  // The element's text must be the very next event. An empty element or one
                  // holding a nested tag makes the whole parse return null, discarding entries
                  // already collected.
                  if(parser.next() != XmlPullParser.TEXT)
                     return null;

                  entry.szCodeName = parser.getText();
               }
               else if(name.equals("Description"))
               {
                  if(parser.next() != XmlPullParser.TEXT)
                     return null;

                  entry.szDescription = parser.getText();
               }
               else if(name.equals("Comment"))
               {
                  if(parser.next() != XmlPullParser.TEXT)
                     return null;

                  entry.szComment = parser.getText();
               }
               else if(name.equals("Value"))
               {
                  if(parser.next() != XmlPullParser.TEXT)
                     return null;

                  // Non-numeric text throws NumberFormatException, which leaves this method and is
                  // caught by the GetRecords loaders.
                  entry.nValue = Integer.parseInt(parser.getText());
               }
               else if(name.equals("Hidden"))
               {
                  if(parser.next() != XmlPullParser.TEXT)
                     return null;

                  int nValue = Integer.parseInt(parser.getText());
                  // Any positive number hides the entry; 0 or a negative number keeps it visible.
                  if(nValue > 0)
                     entry.bHidden = true;
                  else
                     entry.bHidden = false;
               }
            }
            else if(nEvent == XmlPullParser.END_TAG)
            {
               String name = parser.getName();
               if(name.equals("Properties"))
               {
                  // Hidden entries are never added, so loaded lists hold only visible entries. For
                  // example, a Properties block with Value 3 and Hidden 1 is parsed but dropped.
                  if(entry != null && entry.bHidden == false)
                  {
                     al.add(entry);
                     entry = null;
                  }
               }
            }
         }
      }
      
      return al;
   }

   public int getXmlResource(Context context, ContactField type)
   {
      int nResource = 0;

      // Maps each field kind to its XML resource id. Some kinds use a resource under another name,
      // such as DURATION using the period type resource, and any kind not listed falls to 0.
      switch (type)
      {
         case EMAIL:
            nResource = ConstantIds.emailtype;
            break;
         case PHONE:
            nResource = ConstantIds.phonetype;
            break;
         case ADDRESS:
            nResource = ConstantIds.addresstype;
            break;
         case MEETING:
            nResource = ConstantIds.meetingstatus;
            break;
         case ATTENDEE:
            nResource = ConstantIds.attendeetype;
            break;
         case ATTENDEESTATUS:
            nResource = ConstantIds.attendeestatus;
            break;
         case BUSY:
            nResource = ConstantIds.busystatus;
            break;
         case RECURRENCE:
            nResource = ConstantIds.recurrencetype;
            break;
         case SENSITIVITY:
            nResource = ConstantIds.sensitivity;
            break;
         case ALARM:
            nResource = ConstantIds.alarmtype;
            break;
         case RESPONSE:
            nResource = ConstantIds.responsetype;
            break;
         case LANGUAGE:
            nResource = ConstantIds.language;
            break;
         case SERVICETYPE:
            nResource = ConstantIds.servicetype;
            break;
         case SERVICEMODE:
            nResource = ConstantIds.servicemode;
            break;
         case SERVICEOPTION:
            nResource = ConstantIds.serviceoption;
            break;
         case DURATION:
            nResource = ConstantIds.periodtype;
            break;
         case CONTENT_STATUS:
            nResource = ConstantIds.contentstatus;
            break;
         case CONTENT_CATEGORY:
            nResource = ConstantIds.contentcategory;
            break;
         default:
            nResource = 0;
            break;
      }

      return nResource;
   }
}
