package com.selnono.rfa.internal.rssl.ipc;

/**
 * Plain holder with no behaviour. Fields are package-visible and written directly by code in this
 * package.
 */
class AuthenticationKey
{
	long P;					/* prime for modular exponentiation */
	long G;					/* generator for modular exponentiation */
	long send_key; 
	long shared_key; 	
	long random_key; 
	long server_send_key, client_send_key;
	byte encryptionType;
}
