/*
 * Checks that two messages with the same id count as one in a HashSet, and that a message without
 * an id compares unequal to one that has an id.
 */
package com.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.HashSet;

public class MessageTest {

	@Test
	public void messagesWithOneIdAreOneInASetAndOnesWithoutAnIdCompare() {
		HashSet<Message> set = new HashSet<Message>();
		for (int i = 0; i < 2; i++) {
			Message message = new Message();
			message.setId("421000");
			set.add(message);
		}
		assertEquals(1, set.size());
		assertNotEquals(new Message(), set.iterator().next());
	}
}
