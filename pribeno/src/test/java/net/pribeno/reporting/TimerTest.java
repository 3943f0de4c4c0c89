package net.pribeno.reporting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimerTest {

	@Test
	void reportsElapsedSecondsInItsPattern() throws InterruptedException {
		Timer timer = new Timer("0.0");
		timer.start();
		Thread.sleep(300);
		timer.end();
		String report = timer.reportTime("Render");
		assertTrue(report.matches("Render 0\\.[3-9] seconds\\."), report);
	}
}
