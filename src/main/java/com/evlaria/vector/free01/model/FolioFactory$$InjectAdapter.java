/*
 * Dagger binding that both provides and member-injects FolioFactory, with the singleton flag set
 * true. attach resolves the ObjectGraph binding. get builds the factory through its no-argument
 * constructor and then calls injectMembers, which assigns the graph.
 */
package com.evlaria.vector.free01.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory>
		implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
	private Binding<ObjectGraph> applicationGraph;

	public FolioFactory$$InjectAdapter() {
		super("com.evlaria.vector.free01.model.FolioFactory", "members/com.evlaria.vector.free01.model.FolioFactory", true, FolioFactory.class);
	}

	@Override
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker
				.requestBinding("dagger.ObjectGraph", FolioFactory.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(applicationGraph);
	}

	@Override
	public FolioFactory get() {
		// applicationGraph stays null until injectMembers runs on the next line.
		FolioFactory result = new FolioFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FolioFactory object) {
		object.applicationGraph = applicationGraph.get();
	}
}
