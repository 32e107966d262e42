/*
 * Modal AWT dialog for editing a table that maps Java names to COM names. The constructor fills a
 * class chooser from the keys of the class table and turns each existing mapping into one display
 * string in a sorted list. Item and text events then switch between a typed member name and a
 * member chooser, and keep the add and remove buttons enabled only while the input allows them.
 * Add actions replace a list entry with the same Java-name prefix and insert the new entry in
 * sorted order. Only the close button writes back, by clearing the shared mapping table and
 * refilling it from every list entry; cancel just disposes.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The dialog is its own listener for every chooser, list, button and text field, so each handler
 * dispatches on the event source.
 */
class NameEditorDialog
	extends Dialog
	implements ItemListener, ActionListener, TextListener {

   // Class->ClassInfo (hash)
   private Hashtable classInfos;

   // Java name->COM name (hash)
   private Hashtable nameMappings;

   // Methods and Fields shown in memberChoice, in the same order
   private Vector currentMembers;

   private Choice classChoice = new Choice();
   private Choice memberChoice = new Choice();

   private TextField memberNameField = new TextField();
   /**
    * Holds the member text field and the member chooser as two cards; itemStateChanged shows one
    * or the other depending on whether the blank class item is selected.
    */
   Panel cardPanel = new Panel();

   private TextField comNameField = new TextField();
   /**
    * One display string per mapping, kept sorted; until close, this list rather than nameMappings
    * is the working copy the user edits.
    */
   private List existingList = new List(15);
   private Button addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
   private Button addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);

   private Button removeButton = new Button(Messages.REMOVE_SELECTED);
   private Button closeButton = new Button(Messages.CLOSE);
   private Button cancelButton = new Button(Messages.CANCEL);


   NameEditorDialog(Frame f, Hashtable classes, Hashtable nameMappings) {
      super(f, true);
      setTitle(Messages.NAMES_DIALOG_TITLE);
      this.classInfos = classes;
      this.nameMappings = nameMappings;
      // Every row gets gridwidth REMAINDER, fill BOTH and weightx 1.0, so each panel takes a full
      // row and stretches with the dialog's width.
      GridBagConstraints gc = new GridBagConstraints();
      gc.fill = gc.BOTH;
      gc.gridwidth = gc.REMAINDER;
      gc.weightx = 1.0;
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      Panel p = new Panel(new BorderLayout());
      p.add(new Label(Messages.JAVA_CLASS_INTERFACE), unscramble(""));
      p.add(classChoice, unscramble(""));
      gridbag.setConstraints(p, gc);
      add(p);

      p = new Panel(new BorderLayout());
      p.add(new Label(Messages.MEMBER), unscramble(""));
      cardPanel.setLayout(new CardLayout());
      cardPanel.add(unscramble(""), memberNameField);
      cardPanel.add(unscramble(""), memberChoice);
      p.add(cardPanel, unscramble(""));
      gridbag.setConstraints(p, gc);
      add(p);

      p = new Panel(new BorderLayout());
      p.add(new Label(Messages.COM_NAME), unscramble(""));
      p.add(comNameField, unscramble(""));
      gridbag.setConstraints(p, gc);
      add(p);

      p = new Panel(new FlowLayout());
      p.add(addClassButton);
      p.add(addMemberButton);
      gridbag.setConstraints(p, gc);
      add(p);

      Label lab = new Label(Messages.EXISTING_NAME_CHANGES);
      gridbag.setConstraints(lab, gc);
      add(lab);
      gridbag.setConstraints(existingList, gc);
      add(existingList);

      p = new Panel(new FlowLayout());
      p.add(removeButton);
      p.add(closeButton);
      p.add(cancelButton);
      gridbag.setConstraints(p, gc);
      add(p);

      // Fill the class Choice with the loaded classes
      classChoice.add("");  // default blank
      // Keys of the class table are Class objects. Their names are inserted in sorted order after
      // the blank item, which stays at index 0 because any nonempty name compares greater than it.
      for (Enumeration e = classes.keys(); e.hasMoreElements(); ) {
         insertClassSorted(((Class)e.nextElement()).getName());
      }


      // Add the name mappings
      for (Enumeration e = nameMappings.keys(); e.hasMoreElements(); ) {
         // Keys are turned into strings by concatenation. A key with no space in it gets a prefix;
         // the close branch strips the first two characters from entries that start with that
         // prefix.
         String key = e.nextElement()+"";
         String javaName = key;
         if (javaName.indexOf(" ") == -1) {
            javaName = unscramble("") + javaName;
         }
         // The close branch parses this layout back by character offsets, so the way entries are
         // built here and in the add branches must change together with that parsing.
         String mapping = javaName + unscramble("") +
                          nameMappings.get(key) + "";
         addExistingEntry(mapping);
      }

      classChoice.addItemListener(this);
      memberChoice.addItemListener(this);
      existingList.addItemListener(this);
      addClassButton.addActionListener(this);
      addMemberButton.addActionListener(this);
      removeButton.addActionListener(this);
      closeButton.addActionListener(this);
      cancelButton.addActionListener(this);
      comNameField.addTextListener(this);
      memberNameField.addTextListener(this);
      // These buttons start disabled because no class, member or list entry is selected yet.
      addClassButton.setEnabled(false);
      addMemberButton.setEnabled(false);
      removeButton.setEnabled(false);

      pack();
   }


   /**
    * With the blank class selected, a member mapping needs a nonempty identifier in the member
    * field plus a valid COM name, and a class mapping is impossible. With a class selected, a
    * class mapping only needs a valid COM name, and a member mapping also needs a chosen member.
    */
   public void textValueChanged(TextEvent te) {
      boolean comNameValid = isComNameValid();
      {
         if (classChoice.getSelectedItem().equals("")) {
            addClassButton.setEnabled(false);
            addMemberButton.setEnabled(isMemberNameValid() && comNameValid);
            return;
         }
      }

      addClassButton.setEnabled(comNameValid);
      addMemberButton.setEnabled(comNameValid && memberChoice.getSelectedIndex() != -1);
   }


   // Checks that the member name consists only of identifier
   // characters
   private boolean isMemberNameValid() {
      // The text is trimmed first, so surrounding spaces are allowed; an empty or all-blank field
      // fails.
      char[] chars = memberNameField.getText().trim().toCharArray();
      if (chars.length == 0) return false;
      for (int i=0; i<chars.length; i++) {
         if (!Character.isJavaIdentifierPart(chars[i])) return false;
      }
      return true;
   }


   // Checks that COM name consists only of identifier characters
   private boolean isComNameValid() {
      // Unlike isMemberNameValid there is no length check, so an empty or all-blank COM field
      // passes.
      char[] chars = comNameField.getText().trim().toCharArray();
      for (int i=0; i<chars.length; i++) {
         if (!Character.isJavaIdentifierPart(chars[i])) return false;
      }
      return true;
   }


   /**
    * Linear insertion by String.compareTo: the name goes before the first item that sorts after
    * it, otherwise it is appended. Example: items "", "a.B", "c.D" with name "b.X" gives inserts
    * at index 2.
    */
   void insertClassSorted(String className) {
      int n = classChoice.getItemCount();
      for (int i=0; i<n; i++) {
         if (className.compareTo(classChoice.getItem(i)) < 0) {
            classChoice.insert(className, i);
            return;
         }
      }
      classChoice.add(className);
   }


   /**
    * Same insertion as insertClassSorted, but the index is returned so callers can select the new
    * entry. An equal entry goes after its twin.
    */
   int addExistingEntry(String entry) {
      int n = existingList.getItemCount();
      for (int i=0; i<n; i++) {
         if (entry.compareTo(existingList.getItem(i)) < 0) {
            existingList.addItem(entry, i);
            return i;
         }
      }
      existingList.add(entry);
      return existingList.getItemCount()-1;
   }


   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == closeButton) {
         // Clearing first means a mapping deleted from the list also disappears from the shared
         // table. If two entries parse to the same Java name, the later put wins.
         nameMappings.clear();

         String[] entries = existingList.getItems();
         for (int i=0; i<entries.length; i++) {
            // The Java name is the text before the first separator. The COM name starts three
            // characters after the separator's start and loses its final character.
            String javaName = entries[i].substring(0, entries[i].indexOf(unscramble("")));
            if (javaName.startsWith(unscramble(""))) {
               javaName = javaName.substring(2);
            }

            String comName = entries[i].substring(entries[i].indexOf(unscramble(""))+3);
            comName = comName.substring(0, comName.length()-1);

            nameMappings.put(javaName, comName);
         }
         dispose();
         return;
      }
      if (e.getSource() == cancelButton) {
         dispose();
         return;
      }

      // The selected name is loaded again as a Class, and its toString text serves as the Java
      // name. If loading fails, the click does nothing.
      if (e.getSource() == addClassButton) {
         final String className = classChoice.getSelectedItem();
         final Class c;
         try {
            c = GenNetClassLoader.getClassForName(className);
         }
         catch (java.lang.ClassNotFoundException ex) { return; }
         String javaName = c+"";

         // Check for an existing class mapping
         String[] entries = existingList.getItems();
         // Only the first entry starting with this class's name and separator is removed, so
         // adding again replaces the old COM name.
         for (int i=0; i<entries.length; i++) {
            if (entries[i].startsWith(javaName+unscramble(""))) {
               existingList.remove(i);
               break;
            }
         }
         // Add to right-place in list
         int idx = addExistingEntry(javaName+unscramble("")+
                                    comNameField.getText().trim()+
                                    "");
         // Selecting the new entry makes it the target of the remove button.
         existingList.select(idx);
         removeButton.setEnabled(true);
         return;
      }

      // With no class selected, the typed member name is used untrimmed behind a prefix. Otherwise
      // the toString text of the Method or Field at the chooser's index identifies the member.
      if (e.getSource() == addMemberButton) {
         String javaName;
         if (classChoice.getSelectedItem().equals("")) {
            javaName = unscramble("")+memberNameField.getText();
         }
         else {   // class member
            // Indices line up because itemStateChanged adds each member to memberChoice and
            // currentMembers in the same order.
            javaName = currentMembers.elementAt(memberChoice.getSelectedIndex())+"";
         }
         javaName += unscramble("");

         // Check for an existing member mapping
         String[] entries = existingList.getItems();
         for (int i=0; i<entries.length; i++) {
            if (entries[i].startsWith(javaName)) {
               existingList.remove(i);
               break;
            }
         }
         // Add to right-place in list
         int idx = addExistingEntry(javaName+
                                    comNameField.getText().trim()+
                                    "");
         existingList.select(idx);
         removeButton.setEnabled(true);
         return;
      }

      // After a removal the same index stays selected, or the new last entry if the last one was
      // removed; an emptied list disables the button. Example: with three entries, removing index
      // 2 leaves a count of 2, so index 1 is selected.
      if (e.getSource() == removeButton) {
         int idx = existingList.getSelectedIndex();
         existingList.remove(idx);
         idx = (idx >= existingList.getItemCount()) ? existingList.getItemCount()-1
                                                    : idx;
         if (idx >= 0) {
            existingList.select(idx);
         }
         else {
            removeButton.setEnabled(false);
         }
         return;
      }
   }


   public void itemStateChanged(ItemEvent ie) {
      if (ie.getSource() == classChoice) {
         // A class change resets the COM name and the member data, since the old members belong to
         // the previous class.
         comNameField.setText("");
         // Remove any members
         memberChoice.removeAll();
         currentMembers = null;

         final String className = classChoice.getSelectedItem();
         if (className.equals("")) {
            ((CardLayout)cardPanel.getLayout()).show(cardPanel, unscramble(""));
            addClassButton.setEnabled(false);
            return;
         }
         else {
            addClassButton.setEnabled(true);
         }

         ((CardLayout)cardPanel.getLayout()).show(cardPanel, unscramble(""));

         // Add members
         Class c;
         try {
            c = GenNetClassLoader.getClassForName(className);

            // classInfos is keyed by Class object, so the lookup uses the Class just loaded.
            ClassInfo classInfo = (ClassInfo)classInfos.get(c);
            Vector methods = classInfo.getMethods();

            currentMembers = new Vector();
            for (Enumeration e = methods.elements(); e.hasMoreElements(); ) {
               Method m = (Method)e.nextElement();
               // Each label is the method name plus a substring of Method.toString. Methods come
               // before fields, in the order ClassInfo returns them.
               String fullMethod = m+"";
               String s = fullMethod.substring(fullMethod.indexOf(""));
               s = s.substring(0, s.indexOf("")+1);
               memberChoice.add(m.getName() + s);
               currentMembers.addElement(m);
            }
            for (Enumeration e = classInfo.getFields().elements();
                 e.hasMoreElements(); ) {
               Field f = (Field)e.nextElement();
               memberChoice.add(f.getName());
               currentMembers.addElement(f);
            }
         }
         catch (ClassNotFoundException ex) {
         }

         addClassButton.setEnabled(true);
         return;
      }

      if (ie.getSource() == memberChoice) {
         // Clear the COM Name field
         comNameField.setText("");
         return;
      }

      // Any list selection enables remove.
      if (ie.getSource() == existingList) {
         removeButton.setEnabled(true);
         return;
      }
   }

   /**
    * XORs each character with one of five values chosen by its position modulo 5. XOR is its own
    * inverse, so applying the method twice returns the input.
    */
   private static String unscramble(String theString) {
      char[] cs = theString.toCharArray();
      for( int i = 0, length = cs.length; i < length; i++ ) {
         cs[i] ^= (i % 5) == 0 ? 74 :
                  (i % 5) == 1 ? 14 :
                  (i % 5) == 2 ? 80 :
                  (i % 5) == 3 ? 66 : 78;
      }
      return new String(cs);
   }

}
