/*
 * Base for per-overlay view state: it holds a required model with its article and a read/write
 * lock that subclasses use to guard their own fields, and it receives a SignalFactory by injecting
 * itself into the application graph.
 */
package com.evlaria.vector.free01.folioview.model;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
	
	public enum DispatchChange {
		YES,
		NO
	}
	
	@Inject
	SignalFactory _signalFactory;
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();
	
	public final T model;
	public final Article article;
	
	public ContentViewModel(T model, Article article) {
		if(model == null) {
			throw new IllegalArgumentException("Overlay must not be null");
		}
		
		this.model = model;
		this.article = article;
		
		// Injection runs inside this constructor, so _signalFactory is already set when subclass
		// constructor bodies run and create their signals.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
}
