/*
 * Checks that the values of the public Manifest.permission constants and the names of the
 * permission elements in src/main/AndroidManifest.xml form equal sets.
 */
package com.selratix.dangran;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManifestTest {
    @Test
    public void everyPermissionConstantIsDeclaredExactly() throws Exception {
        Set<String> constants = new TreeSet<>();
        for (Field field : Manifest.permission.class.getFields()) {
            // get(null) reads the static value; a field that is not a String fails the cast.
            constants.add((String) field.get(null));
        }
        // The relative path resolves against the directory the tests run in.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("permission");
        Set<String> declared = new TreeSet<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            declared.add(((Element) nodes.item(i)).getAttribute("android:name"));
        }
        assertEquals(constants, declared);
    }
}
