/*
 * Deserializes saved list files while accepting only named classes: open creates the stream, and
 * resolveClass rejects any class descriptor that is neither one of the given classes nor
 * ArrayList.
 */
package com.free.cast.listen.one.object.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 저장된 목록 파일을 읽는 ObjectInputStream: 목록 클래스, ArrayList, 항목 클래스 외의 클래스는 읽지 않는다.
 */
class SavedListInputStream extends ObjectInputStream {

	private final List<Class<?>> classes;

	private SavedListInputStream(FileInputStream in, Class<?>... classes) throws IOException {
		super(in);
		this.classes = Arrays.asList(classes);
	}

	/** 파일을 열고, 스트림 헤더를 읽지 못하면 파일을 닫는다. */
	static SavedListInputStream open(String path, Class<?>... classes) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			// The constructor reads the stream header, so an empty or non-serialized file fails
			// here and is closed before rethrowing; on success the caller owns the stream and must
			// close it.
			return new SavedListInputStream(in, classes);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		for (Class<?> c : classes) {
			if (c.getName().equals(desc.getName())) {
				return super.resolveClass(desc);
			}
		}
		// Needed because the list classes extend ArrayList, whose descriptor is read as their
		// superclass.
		if (ArrayList.class.getName().equals(desc.getName())) {
			return super.resolveClass(desc);
		}
		throw new InvalidClassException(desc.getName(), "not a saved list class");
	}
}
