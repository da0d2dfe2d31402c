package ru.galtatra.parameters;

/**
 * Settings a communication device is initialised with.
 */
public interface IParameters {
}
