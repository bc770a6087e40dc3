package org.test.flashtest.todo;

/** The 4x2 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget4x2 extends ToDoWidget2x2 {
}
