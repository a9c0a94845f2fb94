/*
 * Checks that Configuration moves or removes an action only when the index and the direction stay
 * inside the list, and checks the names it gives to actions.
 */
package com.zalsalin.softwareupdate.fields;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigurationTest {

	private static Action action(int type, String argument) {
		Action a = new Action();
		a.setActionType(type);
		a.setArgument(argument);
		return a;
	}

	@Test
	public void actionsMoveWithinBoundsOnly() {
		Configuration conf = new Configuration("0x11");
		conf.addAction(action(1, ""));
		conf.addAction(action(3, "5"));
		conf.addAction(action(5, "careful"));
		// Moving the first action up, the last down, or index 3 (past the end) leaves the order
		// unchanged.
		conf.moveActionUp(0);
		conf.moveActionDown(2);
		conf.moveActionUp(3);
		assertArrayEquals(new String[] {"reboot", "wait(5)", "warn(careful)"}, conf.getActionNames());
		conf.moveActionDown(0);
		conf.moveActionUp(2);
		assertArrayEquals(new String[] {"wait(5)", "warn(careful)", "reboot"}, conf.getActionNames());
		// Index 3 is out of range and nothing is removed; removing index 1 leaves two actions, so
		// index 2 then gives null, and type 9 has no name of its own.
		conf.removeAction(3);
		conf.removeAction(1);
		assertEquals(2, conf.getNumberOfActions());
		assertNull(conf.getAction(2));
		assertEquals("UNKNOWN ACTION", action(9, "").getName());
	}
}
