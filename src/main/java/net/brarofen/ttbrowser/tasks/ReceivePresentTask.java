/*
 * Walks groups1 and then groups2. For each item that is selected and not yet received, it calls
 * My.receivePresent, publishes the item name and pauses for a time based on speed. publishProgress
 * makes onProgress run on the UI thread while receiving continues, and the end result arrives
 * through GameTask.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.PresentItem;
import net.brarofen.ttbrowser.PresentItemGroup;

/**
 * 両方のグループリストの、選ばれたプレゼントを受け取る。速度 1〜5 の低いほど間をあける。
 * 受け取るたびに onProgress でアイテム名を知らせ、受け取り済みにする。
 */
public class ReceivePresentTask extends GameTask {

	/**
	 * Extends GameTask.Callback, so one object gets onProgress plus the final onFinish or onError.
	 */
	public interface Callback extends GameTask.Callback {
		void onProgress(String itemName);
	}

	private final List<PresentItemGroup> groups1;
	private final List<PresentItemGroup> groups2;
	private final int speed;
	/**
	 * Kept again here because GameTask's field is private and typed as the base interface, which
	 * has no onProgress.
	 */
	private final Callback callback;

	public ReceivePresentTask(My my, List<PresentItemGroup> groups1, List<PresentItemGroup> groups2, int speed, Callback callback) {
		super(my, callback);
		this.groups1 = groups1;
		this.groups2 = groups2;
		this.speed = speed;
		this.callback = callback;
	}

	@Override
	protected void run() throws IOException {
		for (List<PresentItemGroup> groups : Arrays.asList(groups1, groups2)) {
			for (PresentItemGroup group : groups) {
				for (PresentItem item : group.getItems()) {
					// Received items are skipped, so running the task again over the same lists
					// does not request them twice.
					if (item.isSelected() && !item.isReceived()) {
						my.receivePresent(item);
						publishProgress(item.getPresentItemName());
						try {
							// The pause is (5 − speed) × 250 ms: speed 5 gives 0, 3 gives 500 and
							// 1 gives 1000. A speed above 5 gives a negative value, which
							// Thread.sleep rejects with IllegalArgumentException, ending in
							// onError.
							Thread.sleep((5 - speed) * 250L);
						} catch (InterruptedException e) {
							// An interruption is reported as IOException, so GameTask ends with
							// onError; presents already received stay received.
							throw new IOException(e);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... itemNames) {
		// Each publishProgress call passes exactly one name, so only the first element is read.
		callback.onProgress(itemNames[0]);
	}
}
