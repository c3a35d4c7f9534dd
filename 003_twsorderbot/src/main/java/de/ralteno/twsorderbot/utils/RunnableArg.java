/*
 * Lets a Runnable take arguments: run(args) stores them in m_args, then calls the subclass's
 * run(), which reads them back.
 */
package de.ralteno.twsorderbot.utils;

public abstract class RunnableArg implements Runnable {
    Object[] m_args;

    public void run(Object... args){
        setArgs(args);
        run();
    }

    public void setArgs(Object... args){
        m_args = args;
    }

    public int getArgCount(){
        // Gives 0 before any arguments are set.
        return (m_args == null) ? 0 : m_args.length;
    }

    public Object[] getArgs(){
        return m_args;
    }

}
