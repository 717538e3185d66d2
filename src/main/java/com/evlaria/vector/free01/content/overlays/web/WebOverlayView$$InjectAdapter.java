/*
 * Dagger members-injection binding that fills the injected fields of a WebOverlayView. attach asks
 * the linker for the ContentLifecycleDelegateFactory binding and for the DpsAbstractWebView
 * members binding. getDependencies reports both as injection dependencies. injectMembers sets the
 * factory field and then passes the object to the supertype binding so the inherited fields are
 * filled too. attach has to run before injectMembers, because both binding fields stay null until
 * then.
 */
package com.evlaria.vector.free01.content.overlays.web;

import com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory;
import com.evlaria.vector.free01.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for the {@link WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView>
{
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<DpsAbstractWebView> supertype;

	/** Create an instance of the binding. */
	public WebOverlayView$$InjectAdapter()
	{
		// A null provide key makes this binding inject members only, never construct instances;
		// the members key names the class whose fields it fills.
		super(null, "members/com.evlaria.vector.free01.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
				"com.evlaria.vector.free01.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
		// Requesting the superclass members binding lets injection reach the @Inject fields
		// declared in DpsAbstractWebView.
		supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.evlaria.vector.free01.webview.DpsAbstractWebView",
		        WebOverlayView.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
	{
		injectBindings.add(_contentLifecycleDelegateFactory);
		injectBindings.add(supertype);
	}

	@Override
	public void injectMembers(WebOverlayView object)
	{
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		// Runs after the own field is set, so the superclass fields are filled on the same object.
		supertype.injectMembers(object);
	}
}
