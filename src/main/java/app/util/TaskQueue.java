/*
 * Runs queued Runnables one at a time on a worker thread that the constructor starts. enqueue adds
 * a task to a Vector and notifies the worker; the worker's run loop calls dequeue, which waits in
 * 500 ms steps while the queue is empty, then runs the task and drops any exception it throws.
 * stop clears running and interrupts the worker, which ends the loop and empties the queue. When
 * ImagePanel.guardFlag is nonzero, dequeue does not wait and run stops before running any task.
 */
package app.util;

import app.text.HtmlViewer;
import java.util.Vector;

/*
 * Runs queued tasks one after another on its own worker thread.
 */
public class TaskQueue implements Runnable
{
	private Vector queue;
	private Thread worker;
	private boolean running;
	/**
	 * Default worker thread name, built once at class load.
	 */
	private static String threadName = xorToString(toXorChars("Y\002kJT]F\177HTZ\016"));

	public TaskQueue()
	{
		this(threadName);
	}

	public TaskQueue(String name)
	{
		int altFlag = ImagePanel.guardFlag;

		queue = new Vector(2);
		running = true;

		worker = new Thread(this, name);
		// The thread starts before the constructor returns, so run may already be polling the
		// queue.
		worker.start();

		// A nonzero guardFlag flips HtmlViewer.flipFlag once for each queue created.
		if (altFlag != 0)
		{
			HtmlViewer.flipFlag = !HtmlViewer.flipFlag;
		}
	}

	public synchronized void enqueue(Runnable runnable)
	{
		queue.addElement(runnable);
		// Wakes a worker blocked in dequeue's wait; both methods are synchronized on this queue.
		notify();
	}

	public synchronized Runnable dequeue()
	{
		int altFlag = ImagePanel.guardFlag;

		// Waits in 500 ms slices and re-checks the queue and the running flag each time, instead
		// of waiting indefinitely.
		while(queue.isEmpty() && altFlag == 0 && running)
		{
			try
			{
				wait(500);
			}
			catch(InterruptedException ex)
			{
				if (altFlag != 0)
				{
					break;
				}

				continue;
			}
		}

		// Returns null once run has cleared worker at shutdown.
		if(worker == null)
			return null;

		// First in, first out: the oldest task, at index 0, is removed and returned.
		Object runnable = queue.elementAt(0);
		queue.removeElementAt(0);
		return (Runnable)runnable;
	}

	public void run()
	{
		int altFlag = ImagePanel.guardFlag;

		finish:
		{
			while(running)
			{
				try
				{
					// Only the worker thread processes tasks; any other thread calling run just
					// loops while running is true.
					if(Thread.currentThread() == worker)
					{
						Runnable runnable = dequeue();

						try
						{
							if(altFlag != 0)
							{
								break finish;
							}
							if(runnable != null)
							{
							    // Exceptions from a task are caught and dropped, so one failing
							    // task does not stop the worker.
							    runnable.run();
								runnable = null;
							}
						}
						catch(Exception ex)
						{
						}

						// Thread.interrupted also clears the flag; an interrupt, such as one from
						// stop, ends the loop after the current task.
						if(Thread.interrupted())
						{
							running = false;
						}
					}
				}
				catch(Exception ex)
				{
					running = false;
				}
			}

			worker = null;
		}

		// Tasks still queued at shutdown are discarded.
		if(queue != null)
			queue.removeAllElements();
	}

	public void stop()
	{
		running = false;

		if(worker != null)
			worker.interrupt();
	}

	/**
	 * Returns the string's characters and changes the first one only when the string has a single
	 * character.
	 */
	private static char[] toXorChars(String string)
	{
		char brackets[] = string.toCharArray();

		if(brackets.length < 2)
			brackets[0] ^= 49;

		return brackets;
	}

	/**
	 * XORs each character in place with a key chosen by its position mod 5 and returns the
	 * interned String.
	 */
	private static String xorToString(char[] brackets)
	{
		for(int count = 0, total = brackets.length; count < total; count++)
		{
			switch (count % 5)
			{
				case 0: brackets[count] ^= 47; break;
				case 1: brackets[count] ^= 107; break;
				case 2: brackets[count] ^= 14; break;
				case 3: brackets[count] ^= 61; break;
				default: brackets[count] ^= 49;
			}
		}

		return new String(brackets).intern();
	}

}
