/*
 * Marshals a MappingConfiguration inside a small JAXB root to XML with JAXBContext, reads it back
 * and checks that the hierarchy direction survives. It also checks the default group's right type,
 * a field mapping's right name and primary direction, and its value mappings. The XML text is
 * checked too: a value mapping must appear as a replace element with left and right attributes.
 */
package com.cydevia.synchronizer.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.synchronizer.internal.configuration.FieldMappingConfiguration;
import com.cydevia.synchronizer.internal.configuration.ValueMappingConfiguration;
import com.cydevia.synchronizer.model.Direction;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;

class MappingConfigurationTest {

    /**
     * JAXB marshals only classes with a root element; the public field is bound as a child element
     * by default.
     */
    @XmlRootElement
    static class Root {
        public MappingConfiguration mapping;
    }

    private static FieldMappingConfiguration statusMapping() {
        FieldMappingConfiguration status = new FieldMappingConfiguration("status", "state", Direction.BIDIRECTIONAL, Direction.LEFT_TO_RIGHT);
        status.getValueMappings().add(new ValueMappingConfiguration("open", "To Do"));
        status.getValueMappings().add(new ValueMappingConfiguration("done", "Closed"));
        // A repeat of the first pair; the assertion below expects it to appear only once after
        // reading.
        status.getValueMappings().add(new ValueMappingConfiguration("open", "To Do"));
        return status;
    }

    @Test
    void xmlRoundTripKeepsFieldAndValueMappings() throws Exception {
        FieldMappingGroupConfiguration group = new FieldMappingGroupConfiguration("task", "Bug");
        group.getFieldMappings().add(statusMapping());
        Root root = new Root();
        root.mapping = new MappingConfiguration(group);
        root.mapping.setHierarchyDirection(Direction.RIGHT_TO_LEFT);

        JAXBContext context = JAXBContext.newInstance(Root.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(root, xml);
        // The XML is passed as the failure message so a mismatch shows what was written.
        assertTrue(xml.toString().contains("<replace left=\"open\" right=\"To Do\"/>"), xml.toString());
        Root read = (Root) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

        assertEquals(Direction.RIGHT_TO_LEFT, read.mapping.getHierarchyDirection());
        FieldMappingGroupConfiguration readGroup = read.mapping.getDefaultMappingGroup();
        assertEquals("Bug", readGroup.getRightType());
        FieldMappingConfiguration readStatus = readGroup.getFieldMappings().get(0);
        assertEquals("state", readStatus.getRight());
        assertEquals(Direction.LEFT_TO_RIGHT, readStatus.getPrimaryDirection());
        // The order open, then done, is expected, so duplicates are dropped in first-added order.
        assertEquals(Arrays.asList(new ValueMappingConfiguration("open", "To Do"), new ValueMappingConfiguration("done", "Closed")),
                Arrays.asList(readStatus.getValueMappings().toArray()));
    }

}
