package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the class tree: one analysed class with its methods and fields,
 * or the node of the global member mappings. Its keys are those of the
 * mapping table: the class as Class.toString(), a member as Member.toString(),
 * a global mapping as the bare member name.
 */
class ClassNode extends MappingTreeNode {

    /** the name mappings, Java name -> COM name ("" = not exported) */
    private Hashtable mappings;

    /** the class; null for the global mappings node */
    private Class sourceClass;

    /** Methods and Fields of the class, or the keys of the global mappings */
    private Vector fields = new Vector();

    /** Creates the node of an analysed class. */
    ClassNode(ClassInfo info, Hashtable mappings) {
        // Only a ClassWrapper may be passed here. The title is the binary name, e.g. a.B$C for a
        // nested class.
        super(((ClassWrapper)info).sourceClass.getName(), true);
        this.mappings = mappings;
        this.sourceClass = ((ClassWrapper)info).sourceClass;
        // Methods first, then fields; row indexes follow this order.
        fields.addAll(info.getMethods());
        fields.addAll(info.getFields());
    }

    /** Creates the node of the global member mappings: the keys without a blank. */
    ClassNode(String title, Hashtable mappings) {
        super(title, false);
        this.mappings = mappings;
        for (Enumeration e = mappings.keys(); e.hasMoreElements(); ) {
            // Class and Member keys contain a blank ("class a.B", "public int a.B.f"); bare member
            // names do not.
            String key = e.nextElement() + "";
            if (key.indexOf(' ') == -1) {
                fields.addElement(key);
            }
        }
        // Every element here is a String, so the rows come out in name order.
        Collections.sort(fields);
    }

    boolean isGlobalMapping() {
        return sourceClass == null;
    }

    boolean isClass() {
        return sourceClass != null;
    }

    String getFullClassname() {
        // The class's key in the mapping table, e.g. "class a.B"; the global node uses its title.
        return isClass() ? sourceClass.toString() : (String)getUserObject();
    }

    /** @return the COM name of the class where no mapping gives another, as ClassWrapper names it */
    String getCOMName() {
        // Throws NullPointerException on the global mappings node.
        return sourceClass.getSimpleName();
    }

    boolean isSelected() {
        // Only a mapping to "" deselects; a class with no mapping at all counts as selected.
        return !"".equals(mappings.get(getFullClassname()));
    }

    boolean isDirty() {
        // Dirty when the class or any member row has an entry of its own, even "".
        if (mappings.containsKey(getFullClassname())) {
            return true;
        }
        for (int i = 0; i < getFieldCount(); i++) {
            if (mappings.containsKey(getFieldSignature(i))) {
                return true;
            }
        }
        return false;
    }

    int getFieldCount() {
        return fields.size();
    }

    /** @return the member's name, a method's with its parameter types */
    String getFieldName(int row) {
        Object field = fields.elementAt(row);
        if (field instanceof Method) {
            Method m = (Method)field;
            StringBuffer name = new StringBuffer(m.getName()).append('(');
            Class[] types = m.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                // Simple type names, e.g. m(int, String); overloads differ only in their parameter
                // types.
                name.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
            }
            return name.append(')').toString();
        }
        if (field instanceof Field) {
            return ((Field)field).getName();
        }
        return (String)field;
    }

    /** @return the key of the member in the mapping table */
    String getFieldSignature(int row) {
        // For a Method or Field this is its toString(), the same key ClassWrapper uses.
        return fields.elementAt(row) + "";
    }

    void addField(String key) {
        fields.addElement(key);
    }

    void removeField(String key) {
        fields.removeElement(key);
    }

    void updateFieldName(String oldName, String newName) {
        // oldName must be present: indexOf gives -1 otherwise, and setElementAt throws.
        fields.setElementAt(newName, fields.indexOf(oldName));
    }
}
