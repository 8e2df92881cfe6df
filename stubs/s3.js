// Replacement for Amazon S3: s3rver over HTTPS on the loopback address that the hosts file
// gives the S3 host names, with the bucket the app uploads to.
//   node s3.js RUN_DIR ADDRESS
const fs = require('fs');
const S3rver = require('s3rver');

const [run, address] = process.argv.slice(2);
new S3rver({
  address,
  port: 443,
  silent: true,
  directory: `${run}/s3`,
  pfx: fs.readFileSync(`${run}/server.p12`),
  passphrase: 'stubpass',
  // s3rver builds the V2 string-to-sign without the Date header that the SDK signs.
  allowMismatchedSignatures: true,
  configureBuckets: [{ name: 'doodle-uploads' }],
}).run().then(() => console.log('s3rver ready'));
