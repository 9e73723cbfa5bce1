/*
 * Checks that only the menu passed to identify counts as a private simulation, and only while it
 * is the entered menu. Entering returns the menu entered before, and leaving with that value
 * restores it. An anonymous subclass that is identified and entered does not count.
 */
package com.syraria.smoothloading.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.inventory.AnvilMenu;

import org.junit.jupiter.api.Test;

class JeiAnvilSimulationTest {
	@Test
	void onlyJeisOwnAnvilMenuIsPrivateWhileEntered() {
		AnvilMenu fake = new AnvilMenu();
		AnvilMenu player = new AnvilMenu();
		AnvilMenu subclass = new AnvilMenu() { };
		JeiAnvilSimulation.identify(fake);
		// The avoided count is static and shared, so the test compares against this reading
		// instead of zero.
		long avoided = JeiAnvilSimulation.avoided();
		assertNull(JeiAnvilSimulation.enter(fake));
		assertTrue(JeiAnvilSimulation.privateSimulation(fake));
		assertFalse(JeiAnvilSimulation.privateSimulation(player));
		JeiAnvilSimulation.skipped();
		AnvilMenu previous = JeiAnvilSimulation.enter(player);
		assertFalse(JeiAnvilSimulation.privateSimulation(fake));
		// Leaving with the menu that enter returned makes the identified menu current again.
		JeiAnvilSimulation.leave(previous);
		assertTrue(JeiAnvilSimulation.privateSimulation(fake));
		// Leaving with null clears the entered menu, so nothing counts as private.
		JeiAnvilSimulation.leave(null);
		assertFalse(JeiAnvilSimulation.privateSimulation(fake));
		JeiAnvilSimulation.identify(subclass);
		JeiAnvilSimulation.enter(subclass);
		assertFalse(JeiAnvilSimulation.privateSimulation(subclass));
		assertEquals(avoided + 1, JeiAnvilSimulation.avoided());
	}
}
